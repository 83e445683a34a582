/*
 * Shared dialog button listener that only cancels the dialog it belongs to; one stateless instance
 * serves every dialog.
 */
package app.network.wifi;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
