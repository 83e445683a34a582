package app.network.wifi;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wraps a peer discovery request and takes the ActionListener as its argument.
 */
public final class DiscoverPeersAction extends g.q.c.k implements g.q.b.l {
    public final WifiConnector viewModel;

    @Override
    public Object k(Object o) {
        WifiP2pManager.ActionListener callback = (WifiP2pManager.ActionListener) o;
        WifiConnector viewModel = this.viewModel;
        WifiP2pManager manager = viewModel.manager;
        // With no manager nothing is sent, and the callback is never invoked.
        if (manager != null) {
            manager.discoverPeers(viewModel.channel, callback);
        }
        return g.l.a;
    }

    public DiscoverPeersAction(WifiConnector viewModel) {
        super(1);
        this.viewModel = viewModel;
    }
}
