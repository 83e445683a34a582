/*
 * Records one event along a ball path: its type, the moving ball and its position, and the ball or
 * border it touched. The main constructor follows a default-argument pattern in which mask bits
 * swap arguments for defaults. equals and hashCode cover all six fields.
 */
package app.game.scene.model;

import com.badlogic.gdx.math.Vector3;

import java.util.Objects;

public final class PathEvent {

    public PathEventType type;

    public int ballNumber;

    public final Vector3 position;

    public int touchedBallNumber;

    public final Vector3 touchedBallPosition;

    public int touchedBorderNumber;

    /**
     * Each mask bit replaces one argument: 1 sets type to START_POSITION, 2 ballNumber to -1, 4
     * position to a new zero vector, 8 touchedBallNumber to -1, 16 touchedBallPosition to a new
     * zero vector, and 32 touchedBorderNumber to -1. So 62 keeps only the given type, and 63 uses
     * defaults for everything.
     */
    public PathEvent(PathEventType type, int ballNumber, Vector3 position, int touchedBallNumber, Vector3 touchedBallPosition, int touchedBorderNumber, int mask) {
        if((mask & 1) != 0) {
            type = PathEventType.START_POSITION;
        }

        if((mask & 2) != 0) {
            ballNumber = -1;
        }

        if((mask & 4) != 0) {
            position = new Vector3();
        }

        if((mask & 8) != 0) {
            touchedBallNumber = -1;
        }

        if((mask & 16) != 0) {
            touchedBallPosition = new Vector3();
        }

        if((mask & 32) != 0) {
            touchedBorderNumber = -1;
        }

        this.type = type;
        this.ballNumber = ballNumber;
        this.position = position;
        this.touchedBallNumber = touchedBallNumber;
        this.touchedBallPosition = touchedBallPosition;
        this.touchedBorderNumber = touchedBorderNumber;
    }

    public PathEvent(PathEventType type) {
        this(type, 0, null, 0, null, 0, 62);
    }

    public PathEvent() {
        this(null, 0, null, 0, null, 0, 63);
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof PathEvent)) {
            return false;
        }

        PathEvent event = (PathEvent)other;
        if(this.type != event.type) {
            return false;
        }

        if(this.ballNumber != event.ballNumber) {
            return false;
        }

        if(!Objects.equals(this.position, event.position)) {
            return false;
        }

        if(this.touchedBallNumber != event.touchedBallNumber) {
            return false;
        }

        if(!Objects.equals(this.touchedBallPosition, event.touchedBallPosition)) {
            return false;
        }

        return this.touchedBorderNumber == event.touchedBorderNumber;
    }

    @Override
    public int hashCode() {
        // type, position and touchedBallPosition must be non-null, since their hashCode is called
        // directly; the no-argument constructor ensures this, and the others rely on their
        // arguments.
        int hash = (this.type.hashCode() * 31 + this.ballNumber) * 31;
        hash = ((this.position.hashCode() + hash) * 31 + this.touchedBallNumber) * 31;
        return (this.touchedBallPosition.hashCode() + hash) * 31 + this.touchedBorderNumber;
    }

    @Override
    public String toString() {
        return "PathEvent(type=" + this.type + ", ballNumber=" + this.ballNumber + ", position=" + this.position
                + ", touchedBallNumber=" + this.touchedBallNumber + ", touchedBallPosition=" + this.touchedBallPosition
                + ", touchedBorderNumber=" + this.touchedBorderNumber + ')';
    }
}
