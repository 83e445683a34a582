package app.network.lan;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import d.a.i1;
import d.a.q0;

/**
 * Switches the screen into connecting mode and starts the client connection.
 */
public final class StartClientListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        // acceptJob may still hold a host search, so it is handled before connecting. Null means
        // no search was started.
        i1 acceptJob = fragment.acceptJob;
        if (acceptJob != null) {
            f.c.a.a.a.F(acceptJob, null, 1, null);
        }
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonServer)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClient)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClientConnect)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClientCancel)).setEnabled(true);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonSearch)).setEnabled(false);
        ((TextInputLayout) fragment.findCachedViewById(R.id.textInputIpAddress)).setEnabled(false);
        ((AppCompatTextView) fragment.findCachedViewById(R.id.textViewStatus)).setText("connecting...");
        e.n.m viewLifecycleOwner = fragment.getViewLifecycleOwner();
        // The job is kept in clientJob so it can be reached later.
        fragment.clientJob = f.c.a.a.a.D1(e.n.n.a(viewLifecycleOwner), q0.c, 0,
                new ConnectClientTask(fragment, null), 2, null);
    }

    public StartClientListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
