package app.network.lan;

import android.view.View;

import d.a.q0;

import java.util.ArrayList;

/**
 * Builds the list of LAN addresses to probe from the device's own IPv4 address and starts a host
 * search over it.
 */
public final class ConnectAddressListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        String address = fragment.getLocalIpAddress();
        Iterable parts = g.w.f_2.t(address, new char[]{'.'}, false, 4, 2);
        ArrayList<Integer> octets = new ArrayList<>();
        // Parts that fail to parse are dropped, and values outside 0..255 are dropped below.
        for (String part : (Iterable<String>) parts) {
            Integer octet = g.w.f_2.z(part);
            if (octet != null) {
                octets.add(octet);
            }
        }
        ArrayList<Integer> validOctets = new ArrayList<>();
        for (Integer octet : octets) {
            int value = octet.intValue();
            if (value >= 0 && value < 256) {
                validOctets.add(octet);
            }
        }
        // Every other host of the same /24 subnet, or null if the address is not a valid IPv4 address
        ArrayList<String> hosts;
        // Anything other than exactly four valid octets leaves hosts null, and the click does
        // nothing.
        if (validOctets.size() == 4) {
            Iterable range = g.n.g_2.K(new g.t.f_2(1, 254));
            ArrayList<Object> candidates = new ArrayList<>();
            for (Object candidate : range) {
                if (((Number) candidate).intValue() != ((Number) g.n.g_2.q(validOctets)).intValue()) {
                    candidates.add(candidate);
                }
            }
            hosts = new ArrayList<>(f.c.a.a.a.Y(candidates, 10));
            for (Object candidate : candidates) {
                int last = ((Number) candidate).intValue();
                hosts.add(validOctets.get(0).intValue() + "." + validOctets.get(1).intValue() + "."
                        + validOctets.get(2).intValue() + "." + last);
            }
        } else {
            hosts = null;
        }
        if (hosts != null) {
            f.c.a.a.a.w2(null, new LanFragment.CancelJobTask(fragment, null), 1, null);
            e.n.m viewLifecycleOwner = fragment.getViewLifecycleOwner();
            // The search is stored in acceptJob, the same field the start listeners check before
            // starting a server or client.
            fragment.acceptJob = f.c.a.a.a.D1(e.n.n.a(viewLifecycleOwner), q0.c, 0,
                    new FindHostTask(hosts, fragment, null), 2, null);
        }
    }

    public ConnectAddressListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
