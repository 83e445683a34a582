/*
 * Saves the third penalty rule flag and ties the rule1 checkbox to it: while this rule is on, that
 * checkbox is disabled and forced to checked; turning the rule off only re-enables it and leaves
 * its checked state as it was.
 */
package app.menu;

import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.brivirex.billiards.R;

public final class PenaltyRule2Listener implements CompoundButton.OnCheckedChangeListener {
    
    @NonNull
    public final SetupFragment fragment;
    
    public PenaltyRule2Listener ( @NonNull SetupFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onCheckedChanged (
        @NonNull CompoundButton buttonView,
        boolean isChecked ) {
        
        fragment.preferences.setup.setPenaltyRule2( isChecked );
    
        fragment.findCachedView( R.id.checkBoxRule1 ).setEnabled( !isChecked );
        // The enabled state just set equals !isChecked, so this branch runs exactly when rule 2
        // has been switched on.
        if ( !fragment.findCachedView( R.id.checkBoxRule1 ).isEnabled() ) {
    
            ( (AppCompatCheckBox) fragment.findCachedView( R.id.checkBoxRule1 ) ).setChecked( true );
            
        }
        
    }
    
}
