/*
 * Receives the current peer list from WifiP2pManager and offers its device collection to the view
 * model's peers channel.
 */
package app.network.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

public final class PeerListCallback implements WifiP2pManager.PeerListListener {
    public final WifiConnector viewModel;

    @Override
    public final void onPeersAvailable(WifiP2pDeviceList newPeers) {
        WifiConnector viewModel = this.viewModel;
        // A null list or null collection is skipped, so the channel only receives non-null
        // collections. Because offer does not wait, a value can be dropped if the channel cannot
        // take it.
        if (newPeers != null) {
            Collection<WifiP2pDevice> deviceList = newPeers.getDeviceList();
            if (deviceList != null) {
                viewModel.getPeers().offer(deviceList);
            }
        }
    }

    public PeerListCallback(WifiConnector viewModel) {
        this.viewModel = viewModel;
    }
}
