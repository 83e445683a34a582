/*
 * One-argument function that asks the view model's WifiP2pManager to connect to the stored peer
 * config. The ActionListener passed as its argument receives the outcome, and the function returns
 * Unit.
 */
package app.network.wifi;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ConnectAction extends Lambda implements Function1 {
    public final WifiConnector viewModel;
    public final WifiP2pConfig config;

    @Override
    public Object invoke(Object o) {
        WifiP2pManager.ActionListener callback = (WifiP2pManager.ActionListener) o;
        WifiConnector viewModel = this.viewModel;
        WifiP2pManager manager = viewModel.getManager();
        // With no manager the request is skipped and the callback is never invoked, so nothing
        // reports success or failure.
        if (manager != null) {
            manager.connect(viewModel.getChannel(), config, callback);
        }
        return Unit.INSTANCE;
    }

    public ConnectAction(WifiConnector viewModel, WifiP2pConfig config) {
        super(1);
        this.viewModel = viewModel;
        this.config = config;
    }
}
