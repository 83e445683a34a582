/*
 * WifiP2pDevice copy that keeps only the name and address; toString returns the name, so text
 * built from it shows the device name.
 */
package app.network.wifi;

import android.net.wifi.p2p.WifiP2pDevice;

public final class WifiDeviceCopy extends WifiP2pDevice {
    public WifiDeviceCopy(WifiP2pDevice device) {
        super();
        deviceName = device.deviceName;
        deviceAddress = device.deviceAddress;
    }

    @Override
    public String toString() {
        return deviceName;
    }
}
