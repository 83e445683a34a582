/*
 * Dialog button listener that opens the system page showing this app's details, identified by its
 * package name.
 */
package app.network.wifi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class OpenSettingsListener implements DialogInterface.OnClickListener {
    public final WifiFragment fragment;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WifiFragment fragment = this.fragment;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The URI has the form package:<name>, which tells the details screen which app to show.
        intent.setData(Uri.fromParts("package", fragment.requireContext().getPackageName(), null));
        fragment.startActivity(intent);
    }

    public OpenSettingsListener(WifiFragment fragment) {
        this.fragment = fragment;
    }
}
