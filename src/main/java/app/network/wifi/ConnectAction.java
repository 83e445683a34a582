package app.network.wifi;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wraps a P2P connect request for the given config and takes the ActionListener as its argument.
 */
public final class ConnectAction extends g.q.c.k implements g.q.b.l {
    public final WifiConnector viewModel;
    public final WifiP2pConfig config;

    @Override
    public Object k(Object o) {
        WifiP2pManager.ActionListener callback = (WifiP2pManager.ActionListener) o;
        WifiConnector viewModel = this.viewModel;
        WifiP2pManager manager = viewModel.manager;
        // With no manager nothing is sent, and the callback is never invoked.
        if (manager != null) {
            manager.connect(viewModel.channel, config, callback);
        }
        return g.l.a;
    }

    public ConnectAction(WifiConnector viewModel, WifiP2pConfig config) {
        super(1);
        this.viewModel = viewModel;
        this.config = config;
    }
}
