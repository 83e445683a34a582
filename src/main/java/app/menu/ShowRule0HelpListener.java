/*
 * Shows the fragment's rule-0 help dialog on click. The field is read at click time, so a dialog
 * assigned after the listener was attached is still shown.
 */
package app.menu;

import android.view.View;

import androidx.annotation.NonNull;

public final class ShowRule0HelpListener implements View.OnClickListener {
    
    @NonNull
    public final SetupFragment fragment;
    
    public ShowRule0HelpListener ( @NonNull SetupFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onClick ( @NonNull View v ) {
        
        // If helpDialogRule0 is null, the click is silently ignored.
        if ( fragment.helpDialogRule0 != null ) {
            
            fragment.helpDialogRule0.show();
            
        }
        
    }
    
}
