/*
 * Click handler that closes the fragment's dialogs through dismissDialogs. It then reports
 * GAME_OVER_WITH_WINNER with the fragment's player to exitCallbacks, if that is set.
 */
package app.game.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class GameOverClickListener implements View.OnClickListener {

    public final GameFragment fragment;

    public GameOverClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Dialogs are closed even when no exit callback is registered.
        this$0.dismissDialogs();
        if (this$0.exitCallbacks != null) {
            this$0.exitCallbacks.onEvent(GameEvent.GAME_OVER_WITH_WINNER, this$0.player);
        }
    }
}
