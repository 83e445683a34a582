/*
 * Turns a click into a run of LanFragment.BackTask as a coroutine in the fragment's view lifecycle
 * scope, so the task is cancelled if that view is destroyed first.
 */
package app.network.lan;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;

/**
 * Starts the back task (a delayed pop) tied to the fragment's view lifecycle owner.
 */
public final class BackClickListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        // Read at click time, because the fragment gets a new view lifecycle owner each time its
        // view is recreated. The launch wrapper reads only the scope, context and block, so the 0,
        // 3 and null arguments have no effect.
        LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
        // The returned job is not stored anywhere, so no field keeps a handle to it.
        CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), null, 0, new LanFragment.BackTask(fragment, null), 3, null);
    }

    public BackClickListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
