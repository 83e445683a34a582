/*
 * Wi-Fi state, this device, peer lists and connection info reach a consumer as values sent on
 * channels. ready is a plain read-write flag.
 */
package app.network.wifi

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import kotlinx.coroutines.channels.Channel

/** The Wi-Fi Direct state a connector hands on from its broadcast receiver and callbacks. */
interface P2pConnector {
    val wifiEnabled: Channel<Boolean>
    val thisDevice: Channel<WifiP2pDevice>
    val peers: Channel<Collection<WifiP2pDevice>>
    var ready: Boolean
    val connectionInfo: Channel<WifiP2pInfo>
}
