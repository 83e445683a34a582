/*
 * Receives this device's Wi-Fi P2P details and passes them to the view model's thisDevice channel.
 */
package app.network.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

public final class DeviceInfoCallback implements WifiP2pManager.DeviceInfoListener {
    public final WifiConnector viewModel;

    @Override
    public final void onDeviceInfoAvailable(WifiP2pDevice device) {
        WifiConnector viewModel = this.viewModel;
        // A null device is dropped; offer does not suspend, so a channel that cannot take the
        // value right away rejects it.
        if (device != null) {
            viewModel.getThisDevice().offer(device);
        }
    }

    public DeviceInfoCallback(WifiConnector viewModel) {
        this.viewModel = viewModel;
    }
}
