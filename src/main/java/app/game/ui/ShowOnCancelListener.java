package app.game.ui;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

/** Dialog listener that shows the active dialog again when cancelled. */
public final class ShowOnCancelListener implements DialogInterface.OnCancelListener {

    public final GameFragment fragment;

    /** Initializes the listener. */
    public ShowOnCancelListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    /** Implements the cancel behavior by re-showing the active dialog. */
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // This shows whatever activeDialog holds when the cancel arrives, not necessarily the
        // cancelled dialog. A null field shows nothing.
        if (this$0.activeDialog != null) {
            this$0.activeDialog.show();
        }
    }
}
