/*
 * Opens the system share chooser with a plain-text store page link for this app, built from the
 * package name at click time; if building the intent or starting the chooser throws, a short toast
 * reports that sharing failed instead of the exception escaping.
 */
package app.menu;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

public final class ShareAppListener implements View.OnClickListener {
    
    @NonNull
    public final MainFragment fragment;
    
    public ShareAppListener ( @NonNull MainFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onClick ( @NonNull View v ) {
        
        //  Share this app via chosen app
        try {
            
            final Intent shareIntent = new Intent( Intent.ACTION_SEND );
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id="
                + fragment.requireContext().getPackageName() );
            shareIntent.setType( "text/plain" );
            // A null title keeps the chooser's default heading, and the chooser offers any app
            // that accepts text/plain.
            fragment.startActivity( Intent.createChooser( shareIntent, null ) );
            
        } catch ( @NonNull Exception ex ) {
            
            Toast.makeText(
                fragment.requireContext(),
                "Can't share. Something wrong",
                Toast.LENGTH_SHORT )
                .show();
            
        }
        
    }
    
}
