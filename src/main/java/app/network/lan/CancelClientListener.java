/*
 * Handles the cancel-client click. The status text view is emptied first and only then does
 * LanFragment.cancelClient run, so any status that call writes stays on screen.
 */
package app.network.lan;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;

/**
 * Click handler that clears the status text and asks the fragment to cancel its client side.
 */
public final class CancelClientListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        ((AppCompatTextView) fragment.findCachedViewById(R.id.textViewStatus)).setText("");
        // Called directly on the click thread, after the clear has happened.
        fragment.cancelClient();
    }

    public CancelClientListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
