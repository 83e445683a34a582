/*
 * View click handler built like the restart handler: dismissDialogs runs first, then BUTTON_RESUME
 * goes to gameApp's game control if gameApp is set.
 */
package app.game.ui;

import android.view.View;

import app.game.ui2.UiElement;

import kotlin.jvm.internal.Intrinsics;

public final class ResumeClickListener implements View.OnClickListener {

    public final GameFragment fragment;

    public ResumeClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Runs unconditionally, so dialogs close even when no resume can be sent.
        this$0.dismissDialogs();
        if (this$0.gameApp != null) {
            this$0.gameApp.getGameControl().onWidgetClicked(UiElement.BUTTON_RESUME);
        }
    }
}
