/*
 * Shared click handler that sets a clicked MaterialButton to checked; clicks on views of any other
 * type do nothing.
 */
package app.menu;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

public final class SelectGroupButtonListener implements View.OnClickListener {
    
    @NonNull
    public static final SelectGroupButtonListener INSTANCE = new SelectGroupButtonListener();
    
    @Override
    public final void onClick ( @NonNull View v ) {
        
        if ( v instanceof MaterialButton ) {
            
            ( (MaterialButton) v ).setChecked( true );
            
        }
        
    }
    
}
