/*
 * Flips the sound flag in the fragment's preferences on each click and redraws the sound button to
 * match, so two clicks restore the original setting.
 */
package app.menu;

import android.view.View;

import androidx.annotation.NonNull;

public final class SoundToggleListener implements View.OnClickListener {
    
    /**
     * Its preferences object holds the flag that onClick both reads and writes.
     */
    @NonNull
    public final MainFragment fragment;
    
    public SoundToggleListener ( @NonNull MainFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onClick ( @NonNull View v ) {
        
        //  Switch to the new value and shift the button
        fragment.preferences.soundsEnabled = !fragment.preferences.soundsEnabled;
        // The button is redrawn from the stored value just written, so it always shows the setting
        // now in effect.
        fragment.updateSoundButton( fragment.preferences.soundsEnabled );
        
    }
    
}
