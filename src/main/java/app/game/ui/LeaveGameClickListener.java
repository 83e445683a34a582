/*
 * Handles OK on the end-game confirmation.
 */
package app.game.ui;

import android.content.DialogInterface;

public final class LeaveGameClickListener implements DialogInterface.OnClickListener {
    public final GameFragment fragment;

    public LeaveGameClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameFragment gameFragment = fragment;

        int defaultIndex = GameFragment.DEFAULT_INDEX;

        // Dialogs are closed and settings saved before the exit is reported.
        gameFragment.dismissDialogs();

        // Null after the no-argument constructor; the player channel passed along may also be
        // null.
        GameEventListener handler = gameFragment.exitCallbacks;
        if (handler != null) {
            handler.onEvent(GameEvent.PLAYER_LEFT_GAME, gameFragment.player);
        }
    }
}
