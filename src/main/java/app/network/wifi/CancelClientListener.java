/*
 * Handles the cancel-client click. The status text view is emptied first and only then does
 * WifiFragment.launchClientCancellation run, so any status that call writes stays on screen.
 */
package app.network.wifi;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;

/**
 * Clears the status text and starts cancellation of the client connection.
 */
public final class CancelClientListener implements View.OnClickListener {
    public final WifiFragment fragment;

    @Override
    public final void onClick(View view) {
        WifiFragment fragment = this.fragment;
        ((AppCompatTextView) fragment.findCachedViewById(R.id.textViewStatus)).setText("");
        // Called directly on the click thread, after the clear has happened.
        fragment.launchClientCancellation();
    }

    public CancelClientListener(WifiFragment fragment) {
        this.fragment = fragment;
    }
}
