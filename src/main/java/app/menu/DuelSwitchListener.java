/*
 * Stores the duel switch state in the setup preferences and keeps the player selection buttons in
 * step with it: while duel mode is on, every child of the player toggle group is disabled, and
 * turning the switch off enables them all again.
 */
package app.menu;

import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.core.view.ViewGroupKt;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Iterator;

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
        
        fragment.preferences.setup.setDuel( isChecked );
    
        MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) fragment.findCachedView( R.id.buttonGroupPlayer );
        
        //  Iterate over the group's child views
        Iterator<View> children = ViewGroupKt.getChildren( group ).iterator();
        // Walks the children sequence from the Kotlin ViewGroup extension and gives each child the
        // inverse of isChecked, so no player button can be picked while the switch is on.
        while ( children.hasNext() ) {
            
            children.next().setEnabled( !isChecked );
            
        }
        
    }
    
}
