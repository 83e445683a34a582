package app.menu;

import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class DuelSwitchListener implements CompoundButton.OnCheckedChangeListener {
    
    @NonNull
    public final SetupFragment fragment;
    
    public DuelSwitchListener ( @NonNull SetupFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onCheckedChanged (
        @NonNull CompoundButton buttonView,
        boolean isChecked ) {
        
        // The setting is stored first; the view then follows it.
        fragment.preferences.setup.setDuel( isChecked );
    
        // The cast is unchecked, so buttonGroupPlayer must be a MaterialButtonToggleGroup.
        MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) fragment.findCachedView( R.id.buttonGroupPlayer );
        
        //  Iterate over the group's child views
        e.h.j.q children = new e.h.j.q( group );
        // With duel on, every child of the group is disabled; turning it off enables them all
        // again.
        while ( children.hasNext() ) {
            
            ( (View) children.next() ).setEnabled( !isChecked );
            
        }
        
    }
    
}
