/*
 * Defines the contract between game logic and the 3D pool table view: rendering each frame,
 * switching between the undefined, aiming, power, synchronizing and removal states, handling touch
 * input, and placing, moving, selecting or removing balls by number. Output reaches callers
 * through listener lists returned by getters for aiming, frame, collision, border, stop, shot and
 * pocket events. The shot outcome comes in through a ShotResolver. AimingData,
 * FrameSynchronizingData and BallData are the value types passed along these paths, each compared
 * field by field. As a Disposable, an implementation releases its resources in dispose.
 */
package app.game.scene;

import app.game.scene.model.PathEvent;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.List;
import java.util.Objects;

public interface GameView extends Disposable {

    public void render(float  delta);

    /**
     * Subscribe to this to receive aiming updates
     */
    public List<AimingListener> getAimListeners();

    public default List<AimingListener> getPathEvents() {
        return getAimListeners();
    }

    /**
     * Aiming data listener
     */
    public interface AimingListener {

        /**
         * Receives the aiming line properties as one AimingData, whose four fields are final and
         * so cannot change after the call.
         */
        public void onAiming(AimingData lineProps);

    }

    /**
     * Props to draw the aiming line
     */
    public static final class AimingData {

        public final float x;

        public final float y;

        public final float angle;

        public final float cueShiftOffset;

        public AimingData(float x, float y, float angle, float cueShiftOffset) {
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.cueShiftOffset = cueShiftOffset;
        }

        @Override
        public String toString() {
            return "AimingData(x=" + this.x + ", y=" + this.y + ", angle=" + this.angle + ", cueShiftOffset=" + this.cueShiftOffset + ')';
        }

        /**
         * Combines the raw bit patterns of the four floats in a multiply-by-31 chain, which
         * matches equals comparing with Float.compare; in both methods two NaN values count as
         * equal, while 0.0 and -0.0 count as different.
         */
        @Override
        public int hashCode() {
            int hash = Float.floatToIntBits(this.x) * 31 + Float.floatToIntBits(this.y);
            hash = hash * 31 + Float.floatToIntBits(this.angle);
            hash = hash * 31 + Float.floatToIntBits(this.cueShiftOffset);
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if(this != other) {
                if(other instanceof GameView.AimingData) {
                    GameView.AimingData data = (GameView.AimingData)other;
                    if(Float.compare(this.x, data.x) == 0 && Float.compare(this.y, data.y) == 0 && Float.compare(this.angle, data.angle) == 0 && Float.compare(this.cueShiftOffset, data.cueShiftOffset) == 0) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    public void enterSynchronizingState();

    /**
     * Largest squared ball speed on the table
     */
    public float getMaxSquaredSpeed();

    public AimingData getAimingData();

    /**
     * Buffer of path events such as ball and border touches
     */
    public Array<PathEvent> getPathBuffer();

    public void enterUndefinedState();

    public void enterPowerState();

    public void setAimingEnabled(boolean bEnabled);

    public void enterAimingState();

    public void pause();

    public void resume();

    public void reset();

    public void selectNextBall();

    /**
     * Spawn balls at their appointed position on the table
     */
    public void setBalls(Iterable<BallData> balls);

    /**
     * Moves a ball on the table
     */
    public void moveBall(int nBallNo, float x, float y);

    public Iterable<BallData> getBalls();

    /**
     * The ball's cue-tip offset (the point the cue strikes, relative to the ball centre)
     */
    public Vector2 getCueOffset(int nBallNo);

    public default Vector2 getBallScreenPosition(int nBallNo) {
        return getCueOffset(nBallNo);
    }

    /**
     * Stores the cue-tip offset that getCueOffset later reports for the ball with this number.
     */
    public void setCueOffset(int ballNumber, Vector2 offset);

    /**
     * Listens to frame-interpolated output data
     */
    public List<FrameListener> getFrameListeners();

    /**
     * Listens to frame-interpolated output data
     */
    public interface FrameListener {

        /**
         * Receives the same pair that FrameSynchronizingData carries: an interpolation alpha and
         * the ball states it applies to.
         */
        public void onFrame(float alpha, Iterable<BallData> balls);

    }

    /**
     * Generates frame synchronization data for an input time passed
     */
    public void setShotResolver(ShotResolver resolver);

    public interface ShotResolver {

        /**
         * Turns a total elapsed time into the ball states and interpolation alpha that the view
         * synchronizes to.
         */
        public FrameSynchronizingData resolve(float totalTime);

    }

    /**
     * Ball states with an interpolation alpha
     */
    public static final class FrameSynchronizingData {

        /**
         * Unlike the other value types here, both fields are mutable through setters, so hashCode
         * and equals change whenever ballsData or alpha is replaced.
         */
        public Iterable<BallData> ballsData;

        public float alpha;

        /**
         * Bit 2 of mask forces alpha to 1.0 whatever value is passed, and other bits are ignored;
         * for example, alpha 0.3 with mask 2 stores 1.0, and with mask 0 stores 0.3. ballsData
         * arrives as a raw Iterable and is stored as Iterable<BallData> without a check.
         */
        public FrameSynchronizingData(Iterable ballsData, float alpha, int mask) {
            if((mask & 2) != 0) {
                alpha = 1.0F;
            }

            this.ballsData = ballsData;
            this.alpha = alpha;
        }

        public Iterable<BallData> getBallsData() {
            return ballsData;
        }

        public void setBallsData(Iterable<BallData> ballsData) {
            this.ballsData = ballsData;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        @Override
        public String toString() {
            return "FrameSynchronizingData(ballsData=" + this.ballsData + ", alpha=" + this.alpha + ')';
        }

        @Override
        public int hashCode() {
            // Requires a non-null ballsData, since its hashCode is called directly; the result is
            // that hash times 31 plus the raw bits of alpha.
            int hash = this.ballsData.hashCode() * 31;
            return hash + Float.floatToIntBits(this.alpha);
        }

        @Override
        public boolean equals(Object other) {
            if(this != other) {
                if(other instanceof GameView.FrameSynchronizingData) {
                    GameView.FrameSynchronizingData data = (GameView.FrameSynchronizingData)other;
                    if(Objects.equals(this.ballsData, data.ballsData) && Float.compare(this.alpha, data.alpha) == 0) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    public List<CollisionListener> getCollisionListeners();

    /**
     * Each listener interface from here on pairs one abstract callback with a default alias that
     * forwards its arguments unchanged, so an implementer only writes the abstract method and both
     * entry points reach it.
     */
    public interface CollisionListener {

        public void onBallCollision(String text, float  opacity);

        public default void onLabel(String text, float  opacity) {
            onBallCollision(text, opacity);
        }

    }

    /**
     * The flags and bounds mirror the dirty, inPlay and bounds fields that Ball keeps for each
     * ball, with the ball chosen by its number.
     */
    public void setBallState(int ballNumber, boolean dirty, boolean inPlay, Rectangle bounds);

    public boolean selectBall(int nBallNo);

    public Rectangle getTableBounds();

    public void setAim(float cueBallX, float cueBallY, float cueAngle, float power);

    public boolean touchDragged(int screenX, int screenY);

    public boolean touchDown(int screenX, int screenY);

    public boolean takeBallFromTable(int nBallNo);

    public int getLastShotBallNumber();

    /**
     * Retrieves the selected ball number in case it is selected
     */
    public Integer getSelectedBallNumber();

    /**
     * Checks that no ball lies within one ball diameter of the point on the table
     */
    public boolean isPositionFree(float x, float y);

    /**
     * Alias of isPositionFree, with the same arguments and result.
     */
    public default boolean isPlaceFree(float x, float y) {
        return isPositionFree(x, y);
    }

    public default boolean isAimingAt(float x, float y) {
        return isPositionFree(x, y);
    }

    /**
     * Touch released at this screen point: a tap picks the ball under it, and in POWER it strikes
     */
    public boolean touchUp(int screenX, int screenY);

    public interface BorderListener {

        public void onBorderTouched(int number, float value);

        public default void onTouch(int number, float value) {
            onBorderTouched(number, value);
        }

    }

    public List<BorderListener> getBorderListeners();

    public interface StopListener {

        public void onStrikeFinished();

        public default void onAction() {
            onStrikeFinished();
        }

    }

    public List<StopListener> getStopListeners();

    public interface ShotListener {

        public void onStrike(float time);

        public default void onTime(float time) {
            onStrike(time);
        }

    }

    public List<ShotListener> getShotListeners();

    public interface PocketListener {

        public void onBallPocketed(int ballNumber);

        public default void onSelect(int ballNumber) {
            onBallPocketed(ballNumber);
        }

    }

    public List<PocketListener> getPocketListeners();

    public void enterRemovalState();

    public float getBallRadius();

    public default float getTimeScale() {
        return getBallRadius();
    }

    public int getPocketedBallCount();

    /**
     * Ball number, position and rotation
     */
    public static final class BallData {

        public final int number;

        public final Vector3 pos;

        public final Quaternion rot;

        /**
         * pos and rot are stored by reference, so later changes to the passed vector or quaternion
         * show through this BallData and alter its equals and hashCode.
         */
        public BallData(int nNumber, Vector3 pos, Quaternion rot) {
            super();
            this.number = nNumber;
            this.pos = pos;
            this.rot = rot;
        }

        @Override
        public String toString() {
            return "BallData(number=" + this.number + ", pos=" + this.pos + ", rot=" + this.rot + ')';
        }

        @Override
        public int hashCode() {
            // Requires non-null pos and rot; folds number, pos and rot into the multiply-by-31
            // chain, which covers the same three fields that equals compares.
            int nHash = this.number * 31;
            int hash = (nHash + this.pos.hashCode()) * 31;
            return hash + this.rot.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if(this != other) {
                if(other instanceof BallData) {
                    BallData data = (BallData)other;
                    if(this.number == data.number && Objects.equals(this.pos, data.pos) && Objects.equals(this.rot, data.rot)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }
}
