/*
 * Function that starts Wi-Fi P2P peer discovery through the view model's manager and channel. The
 * ActionListener given as its argument receives the outcome, and the function returns Unit.
 */
package app.network.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DiscoverPeersAction extends Lambda implements Function1 {
    public final WifiConnector viewModel;

    @Override
    public Object invoke(Object o) {
        WifiP2pManager.ActionListener callback = (WifiP2pManager.ActionListener) o;
        WifiConnector viewModel = this.viewModel;
        WifiP2pManager manager = viewModel.getManager();
        // When the manager is null, discovery is not started and the listener is never notified.
        if (manager != null) {
            manager.discoverPeers(viewModel.getChannel(), callback);
        }
        return Unit.INSTANCE;
    }

    public DiscoverPeersAction(WifiConnector viewModel) {
        super(1);
        this.viewModel = viewModel;
    }
}
