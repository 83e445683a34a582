/*
 * Handles the result of a permission request. When granted, it reruns the fragment's start checks.
 * When denied, it replaces any dialog on screen with an alert offering Settings or Cancel and
 * stores that alert in the fragment.
 */
package app.network.wifi;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.brivirex.billiards.R;

public final class PermissionObserver implements ActivityResultCallback<Boolean> {
    public final WifiFragment fragment;

    @Override
    public final void onActivityResult(Boolean result) {
        WifiFragment fragment = this.fragment;
        boolean isGranted = result;
        if (isGranted) {
            fragment.checkOnStartRequirements();
        } else {
            // The old dialog is dismissed first so dialogs do not stack, and the new one is saved
            // through setDialog so later code can dismiss it the same way.
            AppCompatDialog dialog = fragment.getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogStyle);
            builder.setTitle("Permission Needed");
            builder.setMessage("Permission is needed to discover Wi-Fi P2P peers");
            OpenSettingsListener settingsListener = new OpenSettingsListener(fragment);
            // Settings opens the app details page through OpenSettingsListener; Cancel only closes
            // the alert.
            builder.setPositiveButton("Settings", settingsListener);
            CancelDialogListener cancelListener = CancelDialogListener.INSTANCE;
            builder.setNegativeButton("Cancel", cancelListener);
            AlertDialog newDialog = builder.create();
            newDialog.show();
            fragment.setDialog(newDialog);
        }
    }

    public PermissionObserver(WifiFragment fragment) {
        this.fragment = fragment;
    }
}
