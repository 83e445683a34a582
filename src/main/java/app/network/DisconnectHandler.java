package app.network;

import app.game.ui.GameEvent;
import app.game.ui.GameEventListener;
import app.net.session.MessageChannel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handles a game event by closing the channel and clearing the whole back stack.
 */
public final class DisconnectHandler implements GameEventListener {
    public final BaseP2PFragment owner;

    public DisconnectHandler(BaseP2PFragment baseP2PFragment) {
        owner = baseP2PFragment;
    }

    @Override
    public void onEvent(GameEvent event, MessageChannel channel) {
        try {
            Intrinsics.checkNotNullParameter(event, "reason");
            // A null name with flag 1 (inclusive) pops every back stack entry, not just the top
            // one. At once, so the game is disposed (and tells the peer it left) before the close.
            owner.getParentFragmentManager().popBackStackImmediate((String)null, 1);
            // A null channel is allowed; only the navigation step runs then.
            if (channel != null) {
                channel.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged, the way Kotlin callers do.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
