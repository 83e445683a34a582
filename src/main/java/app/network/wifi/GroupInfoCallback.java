package app.network.wifi;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Passes the group info result into the waiting continuation.
 */
public final class GroupInfoCallback implements WifiP2pManager.GroupInfoListener {
    public final d.a.j<WifiP2pGroup> continuation;

    public GroupInfoCallback(d.a.j<? super WifiP2pGroup> continuation) {
        this.continuation = (d.a.j<WifiP2pGroup>) continuation;
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup group) {
        // The group is passed on as is, even when null.
        continuation.q(group);
    }
}
