/*
 * A click on a PlayFragment view launches PlayFragment.LocalClickCoroutine in the fragment's view
 * lifecycle scope rather than doing the work inside onClick. onClick only starts the coroutine and
 * returns.
 */
package app.menu;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;

public final class LocalClickListener implements View.OnClickListener {
    
    /**
     * The same fragment supplies the scope and is handed to the coroutine; which view was clicked
     * does not change what is launched.
     */
    @NonNull
    public final PlayFragment fragment;
    
    public LocalClickListener ( @NonNull PlayFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onClick ( @NonNull View v ) {
        
        // getViewLifecycleOwner throws if the fragment has no view, so this click must only arrive
        // while the view exists.
        LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
        
        // Launched in the view's lifecycle scope, so LocalClickCoroutine is cancelled when the
        // view is destroyed.
        CoroutineUtilsKt.launch(
            LifecycleOwnerKt.getLifecycleScope( viewLifecycleOwner ),
            null,
            0,
            new PlayFragment.LocalClickCoroutine( fragment, null ),
            3,
            null );
        
    }
    
}
