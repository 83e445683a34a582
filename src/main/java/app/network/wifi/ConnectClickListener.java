/*
 * On click, this listener disables the connect button and peer spinner, enables client cancel and
 * shows a connecting status. It then starts ConnectPeerTask on the IO dispatcher in the fragment
 * view's lifecycle scope.
 */
package app.network.wifi;

import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;
import kotlinx.coroutines.Dispatchers;

public final class ConnectClickListener implements View.OnClickListener {
    public final WifiFragment fragment;

    @Override
    public final void onClick(View view) {
        // The spinner is disabled so the selected peer cannot change while the task runs; only the
        // cancel button stays usable.
        WifiFragment fragment = this.fragment;
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClientConnect)).setEnabled(false);
        ((AppCompatSpinner) fragment.findCachedViewById(R.id.spinnerAvailablePeers)).setEnabled(false);
        ((MaterialButton) fragment.findCachedViewById(R.id.buttonClientCancel)).setEnabled(true);
        ((AppCompatTextView) fragment.findCachedViewById(R.id.textViewStatus)).setText("connecting...");
        // Tying the task to the view lifecycle means it is cancelled when the fragment's view is
        // destroyed.
        LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
        // The job is stored in clientJob so it can be reached later.
        fragment.setClientJob(CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), Dispatchers.getIO(), 0,
                new ConnectPeerTask(fragment, null), 2, null));
    }

    public ConnectClickListener(WifiFragment fragment) {
        this.fragment = fragment;
    }
}
