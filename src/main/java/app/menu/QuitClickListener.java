/*
 * A click on a MainFragment view launches MainQuitCoroutine in the fragment's view lifecycle scope
 * rather than doing the work inside onClick. onClick only starts the coroutine and returns.
 */
package app.menu;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;

public final class QuitClickListener implements View.OnClickListener {
    
    /**
     * The same fragment supplies the scope and is handed to the coroutine; the clicked view does
     * not change what is launched.
     */
    @NonNull
    public final MainFragment fragment;
    
    public QuitClickListener ( @NonNull MainFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onClick ( @NonNull View v ) {
        
        // getViewLifecycleOwner throws if the fragment has no view, so this click must only arrive
        // while the view exists.
        final LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
        
        // Launched in the view's lifecycle scope, so MainQuitCoroutine is cancelled when the view
        // is destroyed.
        CoroutineUtilsKt.launch(
            LifecycleOwnerKt.getLifecycleScope( viewLifecycleOwner ),
            null,
            0,
            new MainQuitCoroutine( fragment, null ),
            3,
            null );
        
    }
    
}
