/*
 * Mirrors the second penalty rule checkbox into the setup preferences: each change of its checked
 * state, whether made by the user or by code, writes the new boolean straight through with no
 * other effect.
 */
package app.menu;

import android.widget.CompoundButton;

import androidx.annotation.NonNull;

public final class PenaltyRule1Listener implements CompoundButton.OnCheckedChangeListener {
    
    @NonNull
    public final SetupFragment fragment;
    
    public PenaltyRule1Listener ( @NonNull SetupFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onCheckedChanged (
        @NonNull CompoundButton buttonView,
        boolean isChecked ) {
        
        fragment.preferences.setup.setPenaltyRule1( isChecked );
        
    }
    
}
