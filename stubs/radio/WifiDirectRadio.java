// Stand-in for the Wi-Fi Direct radio and its framework service, which this machine lacks: a
// Robolectric shadow of WifiP2pManager on top of Robolectric's own (which answers connect,
// removeGroup and group info). It keeps the peers in range, answers discovery, peer list and
// device info requests through the app's listeners, and sends the framework's broadcasts when
// the run (start runner or test), playing the peer device, brings a peer into range or forms a
// group. Everything from the app's broadcast receiver on is the app's own code.
package radio;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class WifiDirectRadio extends ShadowWifiP2pManager {
    private static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    private static WifiP2pGroup group;
    private static String invited;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) post(listener::onSuccess);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        // Succeeds at once without scanning and never calls onFailure, whereas WifiP2pManager can
        // fail with ERROR, P2P_UNSUPPORTED or BUSY and announces the discovery state in a
        // WIFI_P2P_DISCOVERY_CHANGED_ACTION broadcast; here no such broadcast is sent, and peers
        // appear only when the run calls addPeer.
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        // Likewise always succeeds and sends no WIFI_P2P_DISCOVERY_CHANGED_ACTION broadcast,
        // unlike WifiP2pManager, which reports that discovery has stopped.
        succeed(listener);
    }

    /** A connect request invites the peer; the run answers it by forming the group. */
    @Implementation
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        invited = config.deviceAddress;
        super.connect(c, config, listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        invited = null;
        succeed(listener);
    }

    /** The address of the peer this device asked to connect to, null when none is pending. */
    public static String invitedPeer() {
        return invited;
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        post(() -> listener.onPeersAvailable(list));
    }

    /** This device: the name is the system's device name setting, else the model. */
    @Implementation(minSdk = 29)
    protected void requestDeviceInfo(WifiP2pManager.Channel c, WifiP2pManager.DeviceInfoListener listener) {
        WifiP2pDevice device = new WifiP2pDevice();
        String name = Settings.Global.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DEVICE_NAME);
        device.deviceName = name != null ? name : Build.MODEL;
        device.deviceAddress = "02:00:00:00:00:00";
        post(() -> listener.onDeviceInfoAvailable(device));
    }

    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel c, WifiP2pManager.GroupInfoListener listener) {
        WifiP2pGroup g = group;
        if (listener != null) post(() -> listener.onGroupInfoAvailable(g));
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        if (group != null) {
            group = null;
            sendConnectionChanged(RuntimeEnvironment.getApplication(), new WifiP2pInfo());
        }
        succeed(listener);
    }

    /** The run: a peer device comes into range; the framework announces the changed peer list. */
    public static void addPeer(Context context, String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        peers.add(device);
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(peers))));
    }

    /**
     * The run: the peer has taken part in forming a group; this device is its owner, or a client
     * of the owner at ownerAddress (the owner's own address when it is the owner).
     */
    public static void formGroup(Context context, boolean isOwner, String ownerAddress) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        try {
            info.groupOwnerAddress = InetAddress.getByName(ownerAddress);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        group = new WifiP2pGroup();
        group.setIsGroupOwner(isOwner);
        invited = null;
        sendConnectionChanged(context, info);
    }

    private static void sendConnectionChanged(Context context, WifiP2pInfo info) {
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peers.clear();
        group = null;
        invited = null;
    }
}
