/*
 * Bridges the WifiP2pManager group-info callback into a coroutine by resuming the stored
 * continuation with the reported group.
 */
package app.network.wifi;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import kotlinx.coroutines.CancellableContinuation;

public final class GroupInfoCallback implements WifiP2pManager.GroupInfoListener {
    public final CancellableContinuation<WifiP2pGroup> continuation;

    public GroupInfoCallback(CancellableContinuation<? super WifiP2pGroup> continuation) {
        this.continuation = (CancellableContinuation<WifiP2pGroup>) continuation;
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup group) {
        // The group may be null, for instance when no group exists, and is passed on unchanged.
        continuation.resumeWith(group);
    }
}
