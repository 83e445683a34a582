/*
 * Dialog button handler that reports OPPONENT_LEFT_GAME with the fragment's player to
 * exitCallbacks when one is set. The button index is not read, so every button this listener is
 * attached to sends the same event.
 */
package app.game.ui;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class OpponentLeftClickListener implements DialogInterface.OnClickListener {

    public final GameFragment fragment;

    public OpponentLeftClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.exitCallbacks != null) {
            this$0.exitCallbacks.onEvent(GameEvent.OPPONENT_LEFT_GAME, this$0.player);
        }
    }
}
