/*
 * Starts a client connection attempt on click. It stops any running accept job, disables the mode,
 * connect and search buttons and the IP field, and leaves only the client cancel button active. It
 * then shows a connecting status and launches ConnectClientTask on the IO dispatcher, keeping the
 * job in the fragment.
 */
package app.network.lan;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import java.util.concurrent.CancellationException;

public final class StartClientListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        Job acceptJob = fragment.getAcceptJob();
        // The accept job is null when none was started; cancelling it first keeps it from running
        // alongside the connection attempt.
        if (acceptJob != null) {
            acceptJob.cancel((CancellationException) null);
        }
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonServer)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClient)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClientConnect)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClientCancel)).setEnabled(true);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonSearch)).setEnabled(false);
        ((TextInputLayout) fragment.findCachedViewById(R.id.textInputIpAddress)).setEnabled(false);
        ((AppCompatTextView) fragment.findCachedViewById(R.id.textViewStatus)).setText("connecting...");
        // The task runs in the view lifecycle scope, so it ends when the fragment's view is
        // destroyed, and its job is saved through setClientJob for later cancellation.
        LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
        fragment.setClientJob(CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), Dispatchers.getIO(), 0,
                new ConnectClientTask(fragment, null), 2, null));
    }

    public StartClientListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
