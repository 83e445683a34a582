/*
 * Dialog button listener that reports GameEvent.DISCONNECTED, along with the fragment's player, to
 * the fragment's exit callbacks. When no callback is registered, the click does nothing.
 */
package app.game.ui;

import android.content.DialogInterface;

public final class DisconnectClickListener implements DialogInterface.OnClickListener {

    public final GameFragment owner;

    public DisconnectClickListener(GameFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, final int i) {
        final GameFragment owner = this.owner;

        final int defaultIndex = GameFragment.DEFAULT_INDEX;

        GameEventListener listener = owner.exitCallbacks;
        if (listener != null) {
            listener.onEvent(GameEvent.DISCONNECTED, owner.player);
        }
    }
}
