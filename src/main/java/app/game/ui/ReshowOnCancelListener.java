/*
 * Handles a dialog being cancelled by showing whatever the fragment holds in activeDialog, if
 * anything. The cancelled dialog passed in is not examined, so the dialog shown again can be a
 * different one.
 */
package app.game.ui;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class ReshowOnCancelListener implements DialogInterface.OnCancelListener {

    public final GameFragment fragment;

    public ReshowOnCancelListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.activeDialog != null) {
            this$0.activeDialog.show();
        }
    }
}
