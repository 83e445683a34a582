package app.network.wifi;

import androidx.appcompat.app.AlertController;

import com.brivirex.billiards.R;

/**
 * Handles the permission request result. The result is expected to be a Boolean grant flag.
 */
public final class PermissionObserver implements e.a.e.b_2 {
    public final WifiFragment fragment;

    @Override
    public final void a(Object result) {
        WifiFragment fragment = this.fragment;
        boolean isGranted = (Boolean) result;
        if (isGranted) {
            // When granted, the start checks are run again now that discovery is allowed.
            fragment.checkOnStartRequirements();
        } else {
            // Any earlier dialog is dismissed first, so only one is ever showing.
            e.b.c.p dialog = fragment.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            e.b.c.g_2.a builder = new e.b.c.g_2.a(fragment.requireContext(), R.style.AlertDialogStyle);
            AlertController.b_2 params = builder.a;
            params.d = "Permission Needed";
            params.f = "Permission is needed to discover Wi-Fi P2P peers";
            OpenSettingsListener settingsListener = new OpenSettingsListener(fragment);
            params.g = "Settings";
            params.h = settingsListener;
            CancelDialogListener cancelListener = CancelDialogListener.INSTANCE;
            params.i = "Cancel";
            params.j = cancelListener;
            e.b.c.g_2 newDialog = builder.a();
            newDialog.show();
            // Kept so the next denial or other fragment code can dismiss it.
            fragment.dialog = newDialog;
        }
    }

    public PermissionObserver(WifiFragment fragment) {
        this.fragment = fragment;
    }
}
