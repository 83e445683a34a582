package app.network.lan;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;

import d.a.i1;
import d.a.q0;

/**
 * Switches the screen into server-waiting mode and starts server creation.
 */
public final class StartServerListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        // acceptJob may still hold a host search from the address button, so it is handled before
        // the server starts. Null means none was started.
        i1 acceptJob = fragment.acceptJob;
        if (acceptJob != null) {
            f.c.a.a.a.F(acceptJob, null, 1, null);
        }
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonServer)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClient)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonServerCreate)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonServerCancel)).setEnabled(true);
        ((AppCompatTextView) fragment.findCachedViewById(R.id.textViewStatus)).setText("waiting for connection...");
        e.n.m viewLifecycleOwner = fragment.getViewLifecycleOwner();
        // The job is kept in serverJob so it can be reached later.
        fragment.serverJob = f.c.a.a.a.D1(e.n.n.a(viewLifecycleOwner), q0.c, 0,
                new CreateServerTask(fragment, null), 2, null);
    }

    public StartServerListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
