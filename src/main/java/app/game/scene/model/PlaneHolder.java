package app.game.scene.model;

import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;

/**
 * Class that contains horizontal planes of the game field.
 */
public final class PlaneHolder {
    /**
     * Singleton instance.
     */
    public static final PlaneHolder instance = new PlaneHolder();
    /**
     * Horizontal plane at the height of the game field
     */
    public static final Plane zeroPlane = new Plane(
            new Vector3(0, 0, 1),
            new Vector3(0, 0, 0)
    );
    /**
     * Horizontal plane raised 0.7 above the game field
     */
    public static final Plane raisedPlane =  new Plane(
            new Vector3(0, 0, 1),
            new Vector3(0, 0, 0.7f)
    );
}
