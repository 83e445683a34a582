/*
 * View click listener that moves from the pause dialog to the restart dialog. It dismisses the
 * pause dialog and then shows the restart dialog, skipping either step when that field is null.
 */
package app.game.ui;

import android.app.Dialog;
import android.view.View;

public final class DismissDialogClickListener implements View.OnClickListener {

    public final GameFragment owner;

    public DismissDialogClickListener(GameFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        final GameFragment owner = this.owner;

        final int defaultIndex = GameFragment.DEFAULT_INDEX;

        final androidx.appcompat.app.AppCompatDialog pauseDialog = owner.pauseDialog;
        if (pauseDialog != null) {
            pauseDialog.dismiss();
        }

        final Dialog restartDialog = owner.restartDialog;
        if (restartDialog != null) {
            restartDialog.show();
        }
    }
}
