package app.network.wifi;

import android.view.View;

/**
 * Starts peer discovery as a task tied to the fragment's view lifecycle owner. The returned job is
 * not stored.
 */
public final class DiscoverClickListener implements View.OnClickListener {
    public final WifiFragment fragment;

    @Override
    public final void onClick(View view) {
        WifiFragment fragment = this.fragment;
        e.n.m viewLifecycleOwner = fragment.getViewLifecycleOwner();
        f.c.a.a.a.D1(e.n.n.a(viewLifecycleOwner), null, 0, new WifiFragment.DiscoverTask(fragment, null), 3, null);
    }

    public DiscoverClickListener(WifiFragment fragment) {
        this.fragment = fragment;
    }
}
