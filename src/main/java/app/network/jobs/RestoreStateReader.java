/*
 * Handles a network message reporting a pocketed ball. It reads one ball number from the stream,
 * removes that ball from the table, records it as pocketed by the current player and plays the
 * pocket sound. A stream read error is rethrown unchecked from invoke.
 */
package app.network.jobs;

import java.io.DataInputStream;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class RestoreStateReader extends Lambda<Unit> implements Function1<DataInputStream, Unit> {
    public final NetworkPyramid session;

    public RestoreStateReader(NetworkPyramid session) {
        super(1);
        this.session = session;
    }

    @Override
    public Unit invoke(DataInputStream stream) {
        try {
            int ball = stream.readInt();
            session.table.removeBall(ball);
            session.putBallInPocket(session.currentPlayer, ball);
            session.effects.playPocket();
            return Unit.INSTANCE;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
