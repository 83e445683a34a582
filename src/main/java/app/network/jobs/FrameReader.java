/*
 * Reads one received frame of ball states from a network packet and moves local playback toward
 * it. invoke reads a sync time and the ball states. If that time is still more than one step ahead
 * of session.aimingTime, it advances aimingTime by one step and sets an interpolation fraction.
 * Otherwise it applies the balls to the table, reads the optional ball-hit and border-hit lists to
 * play sounds, carries the leftover time into aimingTime, removes the packet from
 * session.pendingPackets and sets doneFlag to false.
 */
package app.network.jobs;

import app.game.scene.GameView;
import app.net.message.RawMessage;

import java.io.DataInputStream;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class FrameReader extends Lambda<Unit> implements Function1<DataInputStream, Unit> {
    public final GameView.FrameSynchronizingData pathState;
    public final NetworkPyramid session;
    public final float stepDuration;
    public final RawMessage packet;
    public final Ref.BooleanRef doneFlag;

    public FrameReader(GameView.FrameSynchronizingData pathState, NetworkPyramid session, float stepDuration, RawMessage packet, Ref.BooleanRef doneFlag) {
        super(1);
        this.pathState = pathState;
        this.session = session;
        this.stepDuration = stepDuration;
        this.packet = packet;
        this.doneFlag = doneFlag;
    }

    @Override
    public Unit invoke(DataInputStream stream) {
        try {
            float syncTime = stream.readFloat();
            float alpha;

            //Frame data
            pathState.setBallsData(NetworkPyramid.readBallStates(session, stream));

            //Is another frame required?
            if (syncTime - session.aimingTime > stepDuration) {
                //Set alpha for smooth movement
                session.aimingTime += stepDuration;
                // Example: syncTime 0.1, stepDuration 0.016, aimingTime 0.05. Then 0.1 - 0.05 =
                // 0.05 > 0.016, so aimingTime becomes 0.066 and alpha is 0.066 / 0.1 = 0.66.
                alpha = session.aimingTime / syncTime;
                pathState.setAlpha(alpha);
            } else {
                // On the final step, the ball states read for this frame are applied to the table
                // directly.
                session.table.setBalls(pathState.getBallsData());

                // Each of the two trailing lists is read only if bytes remain, as an int count
                // followed by that many int and float pairs, in the order StateWriter writes them.
                if (stream.available() > 0) {
                    int n = stream.readInt();
                    for (int i = 0; i<n; i++) {
                        // The ball-hit key is turned back into a string for playBall, and its
                        // coefficient is scaled down by 30.
                        String pair = String.valueOf(stream.readInt());
                        float coefficient = stream.readFloat();
                        session.effects.playBall(pair, coefficient / 30f);
                    }
                }

                if (stream.available() > 0) {
                    int n = stream.readInt();
                    for (int i = 0; i<n; i++) {
                        int ball = stream.readInt();
                        float coefficient = stream.readFloat();
                        // Border hits with a coefficient of 10 or less play nothing; a coefficient
                        // of 20 passes 0.1 + 20/40 = 0.6 to playBorder.
                        if (coefficient > 10) {
                            session.effects.playBorder(0.1f + coefficient / 40f);
                        }
                    }
                }

                //Frame ends; this step's time counts too
                session.aimingTime += stepDuration - syncTime;
                // Removing the packet from the pending list ends its processing.
                session.pendingPackets.remove(packet);
                doneFlag.element = false;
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
        // The cast is erased at runtime, so the original exception is thrown unchanged and the
        // method never returns normally.
        throw (T) thrown;
    }
}
