/*
 * Sets up the table's perspective camera looking at the origin from the +Z axis. It picks the
 * camera distance from the screen's aspect ratio by linear interpolation over zoomSteps. The
 * default constructor uses a 5 degree field of view and the current window size.
 */
package app.game.scene.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import kotlin.Pair;

public final class TableCamera extends PerspectiveCamera {

    public final Pair<Float, Float>[] zoomSteps;

    public TableCamera() {
        this(0.0F, 0.0F, 0.0F, 7);
    }

    public TableCamera(float fieldOfView, float width, float height, int orientation) {
        super((orientation & 1) != 0 ? 5.0F : fieldOfView,
                (orientation & 2) != 0 ? (float)Gdx.graphics.getWidth() : width,
                (orientation & 4) != 0 ? (float)Gdx.graphics.getHeight() : height);
        float viewportWidth = this.viewportWidth;
        float nHeight = this.viewportHeight;
        // Aspect ratio steps mapped to camera distance
        Pair<Float, Float>[] steps = new Pair[]{new Pair<Float, Float>(0.0F, 252.0F), new Pair<Float, Float>(1.0F, 252.0F), new Pair<Float, Float>(1.1F, 232.0F), new Pair<Float, Float>(1.2F, 212.0F), new Pair<Float, Float>(1.3F, 195.0F), new Pair<Float, Float>(1.4F, 180.0F), new Pair<Float, Float>(1.5F, 170.0F), new Pair<Float, Float>(1.6F, 158.0F), new Pair<Float, Float>(1.7F, 149.0F), new Pair<Float, Float>(1.8F, 141.0F), new Pair<Float, Float>(1.9F, 140.0F), new Pair<Float, Float>(1000.0F, 140.0F)};
        this.zoomSteps = steps;
        this.position.set(0.0F, 0.0F, 140.0F);

        // ratio is long side over short side, so at least 1, and the 0 step never matches first,
        // keeping index - 1 valid; for 1920 by 1080 it is about 1.78, between steps 1.7 and 1.8,
        // giving 149 - 8 × 0.78 ≈ 142.8. At 1.9 or above the distance stays 140.
        float ratio = Math.max(viewportWidth, nHeight);
        float  minSide = Math.min(viewportWidth, nHeight);
        ratio /= minSide;
        int  index = 0;

        for(int count = 12; index < count; ++index) {
            if(steps[index].getFirst() > ratio) {
                Pair<Float, Float> lower = steps[index - 1];
                Pair<Float, Float> upper = steps[index];
                float  fraction = (ratio - lower.getFirst()) / (upper.getFirst() - lower.getFirst());
                float  distance = lower.getSecond() - (lower.getSecond() - upper.getSecond()) * fraction;
                this.position.set(0.0F, 0.0F, distance);
                break;
            }
        }

        super.lookAt(0.0F, 0.0F, 0.0F);
        this.near = -1.0F;
        this.far = 1000.0F;
        this.update();
    }
}
