/*
 * Starts hosting on click. It stops any accept job, disables the mode and create buttons, enables
 * only the server cancel button, shows a waiting status and launches CreateServerTask on the IO
 * dispatcher.
 */
package app.network.lan;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import java.util.concurrent.CancellationException;

public final class StartServerListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        // A running accept job is cancelled first so it does not overlap with the new server; null
        // means none is active.
        Job acceptJob = fragment.getAcceptJob();
        if (acceptJob != null) {
            acceptJob.cancel((CancellationException) null);
        }
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonServer)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClient)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonServerCreate)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonServerCancel)).setEnabled(true);
        ((AppCompatTextView) fragment.findCachedViewById(R.id.textViewStatus)).setText("waiting for connection...");
        LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
        // The job handle is kept through setServerJob, and the view lifecycle scope cancels the
        // task if the view is destroyed.
        fragment.setServerJob(CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), Dispatchers.getIO(), 0,
                new CreateServerTask(fragment, null), 2, null));
    }

    public StartServerListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
