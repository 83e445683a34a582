/*
 * Dialog button handler that closes the fragment's dialogs and then sends BUTTON_RESTART to the
 * game control of gameApp. The second step is skipped while gameApp is null.
 */
package app.game.ui;

import android.content.DialogInterface;

import app.game.ui2.UiElement;

import kotlin.jvm.internal.Intrinsics;

public final class RestartClickListener implements DialogInterface.OnClickListener {

    public final GameFragment fragment;

    public RestartClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Dialogs are closed even if gameApp is null and no restart is sent.
        this$0.dismissDialogs();
        if (this$0.gameApp != null) {
            this$0.gameApp.getGameControl().onWidgetClicked(UiElement.BUTTON_RESTART);
        }
    }
}
