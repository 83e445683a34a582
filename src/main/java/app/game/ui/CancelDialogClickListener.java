/*
 * Stateless dialog button listener that cancels whichever dialog was clicked, whatever button was
 * pressed. The shared INSTANCE can serve every dialog.
 */
package app.game.ui;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {

    public static final CancelDialogClickListener INSTANCE = new CancelDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        final int defaultIndex = GameFragment.DEFAULT_INDEX;
        dialog.cancel();
    }
}
