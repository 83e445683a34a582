/*
 * Handles the cancel-server click. The status text view is emptied first and only then does
 * LanFragment.cancelServer run, so any status that call writes stays on screen.
 */
package app.network.lan;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;

/**
 * Click handler that clears the status text and asks the fragment to cancel its server side.
 */
public final class CancelServerListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        ((AppCompatTextView) fragment.findCachedViewById(R.id.textViewStatus)).setText("");
        // Called directly on the click thread, after the clear has happened.
        fragment.cancelServer();
    }

    public CancelServerListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
