/*
 * Click handler that forwards BUTTON_NEXT to the game control of the fragment's gameApp. Unlike
 * the resume and restart handlers, it does not call dismissDialogs. It does nothing while gameApp
 * is null.
 */
package app.game.ui;

import android.view.View;

import app.game.ui2.UiElement;

import kotlin.jvm.internal.Intrinsics;

public final class NextClickListener implements View.OnClickListener {

    public final GameFragment fragment;

    public NextClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.gameApp != null) {
            this$0.gameApp.getGameControl().onWidgetClicked(UiElement.BUTTON_NEXT);
        }
    }
}
