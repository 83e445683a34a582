/*
 * Runnable that closes a dialog picked by a UiElement on a GameFragment. DIALOG_OFFSET dismisses
 * the fragment's overlay, DIALOG_WAITING_OPPONENT clears the fragment's dialogs, and any other
 * element does nothing.
 */
package app.game.ui;

import app.game.ui2.UiElement;

import kotlin.jvm.internal.Intrinsics;

public final class DialogActionRunnable implements Runnable {

    public final UiElement widget;

    public final GameFragment fragment;

    public DialogActionRunnable(UiElement widget, GameFragment fragment) {
        this.widget = widget;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        UiElement widget = this.widget;
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        // Both captured values must be non-null, or the Kotlin check throws before the switch
        // runs.
        Intrinsics.checkNotNullParameter(widget, "$dialog");
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        switch (widget) {
            case DIALOG_OFFSET:
                if (this$0.overlay != null) {
                    this$0.overlay.dismiss();
                    return;
                }
                return;
            case DIALOG_WAITING_OPPONENT:
                // Dialogs are dismissed only while the waiting dialog is the active one, so a
                // different dialog shown since then stays open.
                if (this$0.activeDialog == this$0.waitingDialog) {
                    this$0.dismissDialogs();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
