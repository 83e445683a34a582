/*
 * On a click, derives the device's /24 subnet from LanFragment.getLocalIpAddress and lists every
 * other host address in it. It then runs CancelJobTask to completion, launches FindHostTask over
 * the list on the IO dispatcher, and stores that job in acceptJob. Parsing is lenient: parts that
 * fail are simply dropped, and only a result of exactly four octets goes on to a search.
 */
package app.network.lan;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import kotlinx.coroutines.Dispatchers;

import java.util.ArrayList;

/**
 * Builds the list of LAN addresses to probe from the device's own IPv4 address and starts a host
 * search over it.
 */
public final class SearchClickListener implements View.OnClickListener {
    public final LanFragment fragment;

    @Override
    public final void onClick(View view) {
        LanFragment fragment = this.fragment;
        String address = fragment.getLocalIpAddress();
        // The limit of 4 keeps at most four parts and leaves the rest in the last one. For
        // example, "10.0.0.5.9" gives "10", "0", "0" and "5.9"; the last part fails to parse, so
        // only three octets remain.
        Iterable parts = StringsKt.split(address, new char[]{'.'}, false, 4);
        ArrayList<Integer> octets = new ArrayList<>();
        // Parts that fail to parse are dropped, and values outside 0..255 are dropped below.
        for (String part : (Iterable<String>) parts) {
            Integer octet = StringsKt.toIntOrNull(part);
            if (octet != null) {
                octets.add(octet);
            }
        }
        ArrayList<Integer> validOctets = new ArrayList<>();
        for (Integer octet : octets) {
            int value = octet.intValue();
            // A negative part such as "-3" parses as a number and is removed here.
            if (value >= 0 && value < 256) {
                validOctets.add(octet);
            }
        }
        // Every other host of the same /24 subnet, or null if the address is not a valid IPv4 address
        ArrayList<String> hosts;
        // Anything other than exactly four valid octets leaves hosts null, and the click does
        // nothing.
        if (validOctets.size() == 4) {
            // Hosts 0 and 255, the subnet's network and broadcast addresses, are never probed.
            Iterable range = CollectionsKt.toList(new IntRange(1, 254));
            ArrayList<Object> candidates = new ArrayList<>();
            for (Object candidate : range) {
                if (((Number) candidate).intValue() != ((Number) CollectionsKt.last(validOctets)).intValue()) {
                    candidates.add(candidate);
                }
            }
            hosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(candidates, 10));
            for (Object candidate : candidates) {
                int last = ((Number) candidate).intValue();
                hosts.add(validOctets.get(0).intValue() + "." + validOctets.get(1).intValue() + "."
                        + validOctets.get(2).intValue() + "." + last);
            }
        } else {
            hosts = null;
        }
        if (hosts != null) {
            // runBlocking holds the click thread until CancelJobTask returns, so that task has
            // finished before the new job is launched and stored.
            CoroutineUtilsKt.runBlocking(null, new LanFragment.CancelJobTask(fragment, null), 1, null);
            LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
            // The search is stored in acceptJob, the same field the start listeners check before
            // starting a server or client.
            fragment.setAcceptJob(CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), Dispatchers.getIO(), 0,
                    new FindHostTask(hosts, fragment, null), 2, null));
        }
    }

    public SearchClickListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
