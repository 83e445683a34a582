/*
 * Saves player two's name when editing ends through the keyboard's Done action or an Enter key
 * press; a blank entry such as "   " is swapped for the player2_default string first, so the
 * stored name is never blank.
 */
package app.menu;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.billiards.R;

import kotlin.text.StringsKt;

public final class PlayerName2EditorListener implements TextView.OnEditorActionListener {
    
    @NonNull
    public final SetupFragment fragment;
    
    public PlayerName2EditorListener ( @NonNull SetupFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final boolean onEditorAction (
        @NonNull TextView v,
        int actionId,
        @Nullable KeyEvent event ) {
        
        // The event may be null, as for IME actions, hence the null check; only ACTION_DOWN
        // counts, so an Enter press, which sends a down and an up event, saves once.
        if ( actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
            
            CharSequence inputName = v.getText();
            
            // When the input is blank, the field is reset to player2_default, and the
            // name is then read back from the field.
            if ( StringsKt.isBlank( inputName ) ) {
                
                v.setText( fragment.requireContext().getString( R.string.player2_default ) );
                
            }
            
            fragment.preferences.setup.setPlayerName2( v.getText().toString() );
            
        }
        // Returning false leaves the action unconsumed, so the view's own handling of Done or
        // Enter still runs after the name is saved.
        return false;
        
    }
    
}
