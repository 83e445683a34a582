package app.game.ui;

import app.game.ui2.UiElement;

import g.q.c.j;

/**
 * Closes the dialog that the given widget stands for; other widgets do nothing.
 */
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
        j.e(widget, "$dialog");
        j.e(this$0, "this$0");

        switch (widget) {
            case POSITION_DIALOG:
                if (this$0.overlay != null) {
                    this$0.overlay.l(false, false);
                    return;
                }
                return;
            case TEXT_DRAW_GAME:
                // This is an identity check, so dialogs close only while the waiting dialog is
                // active. It also holds when both fields are null.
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
