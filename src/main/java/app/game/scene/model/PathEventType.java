/*
 * Kinds of path event: start, end, ball touch and border touch.
 */
package app.game.scene.model;

public enum PathEventType {
    START_POSITION(1),
    END_POSITION(2),
    BALL_TOUCHED(3),
    BORDER_TOUCHED(4);

    PathEventType(int code) {}
}
