/*
 * Callback that receives a GameEvent together with a MessageChannel. The shown callers pass the
 * fragment's player.
 */
package app.game.ui;

import app.net.session.MessageChannel;

public interface GameEventListener {

    void onEvent(GameEvent type, MessageChannel channel);
}
