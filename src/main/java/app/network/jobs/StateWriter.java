/*
 * Serializes one frame for sending: the time, the ball states built from the given BallData, then
 * two maps of hit coefficients drained from the session. Each map is written as an int count
 * followed by int and float pairs and is emptied as it is written. The map's lock is held
 * throughout, so other threads cannot change it during the write. The layout matches the order in
 * which FrameReader reads a frame.
 */
package app.network.jobs;

import app.game.scene.GameView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StateWriter extends Lambda<Unit> implements Function1<DataOutputStream, Unit> {
    public final float time;
    public final NetworkPyramid session;
    public final Iterable<GameView.BallData> events;

    public StateWriter(float time, NetworkPyramid session, Iterable<GameView.BallData> events) {
        super(1);
        this.time = time;
        this.session = session;
        this.events = events;
    }

    @Override
    public Unit invoke(DataOutputStream stream) {
        try {
            stream.writeFloat(time);

            //Write ball positions to the data stream, using events
            NetworkPyramid.writeBallStates(session, stream, events);

            //Write ball hit coefficients
            synchronized (session.ballTimers) {
                // The size is written inside the lock before iterating, so the count always equals
                // the number of pairs that follow.
                stream.writeInt(session.ballTimers.size());
                if (!session.ballTimers.isEmpty()) {
                    Iterator<Map.Entry<String, Float>> it = session.ballTimers.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Float> entry = it.next();
                        // Keys are stored as strings but written as ints; a non-numeric key makes
                        // parseInt throw NumberFormatException partway through the write.
                        stream.writeInt(Integer.parseInt(entry.getKey()));
                        stream.writeFloat(entry.getValue());
                        // Each entry is removed once written, so every coefficient is sent once
                        // and the map is empty afterwards.
                        it.remove();
                    }
                }
            }

            //Write the second set of hit coefficients
            synchronized (session.pocketTimers) {
                stream.writeInt(session.pocketTimers.size());
                if (!session.pocketTimers.isEmpty()) {
                    Iterator<Map.Entry<Integer, Float>> it = session.pocketTimers.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, Float> entry = it.next();
                        stream.writeInt(entry.getKey());
                        stream.writeFloat(entry.getValue());
                        it.remove();
                    }
                }
            }
            return Unit.INSTANCE;
        } catch (IOException e) {
            // Lets the IOException escape invoke, which cannot declare checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
