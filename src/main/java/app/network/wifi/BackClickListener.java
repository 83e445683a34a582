/*
 * Turns a click into a run of WifiFragment.BackTask as a coroutine in the fragment's view
 * lifecycle scope, so the task ends with the view.
 */
package app.network.wifi;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;

/**
 * Starts the back task tied to the fragment's view lifecycle owner. The returned job is
 * not stored.
 */
public final class BackClickListener implements View.OnClickListener {
    public final WifiFragment fragment;

    @Override
    public final void onClick(View view) {
        WifiFragment fragment = this.fragment;
        // Read at click time, because the fragment gets a new view lifecycle owner each time its
        // view is recreated.
        LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
        CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), null, 0, new WifiFragment.BackTask(fragment, null), 3, null);
    }

    public BackClickListener(WifiFragment fragment) {
        this.fragment = fragment;
    }
}
