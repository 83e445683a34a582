/*
 * Mirrors the penalty timeout checkbox into the setup preferences: each change of its checked
 * state, whether made by the user or by code, writes the new boolean straight through with no
 * other effect.
 */
package app.menu;

import android.widget.CompoundButton;

import androidx.annotation.NonNull;

public final class PenaltyTimeoutListener implements CompoundButton.OnCheckedChangeListener {
    
    @NonNull
    public final SetupFragment fragment;
    
    public PenaltyTimeoutListener ( @NonNull SetupFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onCheckedChanged (
        @NonNull CompoundButton buttonView,
        boolean isChecked ) {
        
        fragment.preferences.setup.setPenaltyTimeout( isChecked );
        
    }
    
}
