/*
 * Draws the aim line as three textured quads that share one small square model: a start piece at
 * the aim origin, a middle piece stretched along the line, and an end piece where the line meets
 * the table boundary. Callers set origin and angle, then call updateLines, which casts the aim ray
 * against the boundary planes to find the length and rewrites all three transforms. getAimRay and
 * getDirectionRay fill reused Ray buffers, so each call overwrites the ray returned before.
 */
package app.game.scene.model;

import app.audio.GameAssets;
import app.render.util.ModelUtils;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.Iterator;

public final class AimLine implements Disposable {

    public final Array<ModelInstance> lines;

    public final ModelInstance startLine;

    public final ModelInstance midLine;

    public final ModelInstance endLine;

    public final Model model;

    public Camera camera;

    public final GameAssets assets;

    /**
     * Angle in degrees
     */
    public float angle;

    public Vector3 origin;

    /**
     * Aim ray buffer
     */
    public final Ray ray;

    public final Ray normalizedRay;

    /**
     * Aim ray with a normalized direction
     */
    public final Ray getDirectionRay() {
        // Copies the aim ray into the second buffer and normalizes only that copy's direction;
        // angle 0 gives direction (1, 0, 0).
        Ray aimRay = this.normalizedRay;
        aimRay.set(this.getAimRay());
        aimRay.direction.nor();
        return aimRay;
    }

    public final Ray getAimRay() {
        Ray ray = this.ray;
        ray.origin.set(origin);
        // The direction starts as 40 units along +X and is turned by angle degrees about Z; for
        // angle 90 it becomes (0, 40, 0).
        ray.direction.set(40.0F, 0.0F, 0.0F);
        ray.direction.rotate(angle, 0.0F, 0.0F, 1.0F);
        return ray;
    }

    public AimLine (Camera camera) {
        super();
        this.camera = camera;
        this.assets = GameAssets.companion.getInstance();
        /**
         * Aim line segmented into 3 models
         */
        this.lines = new Array<ModelInstance>();
        this.origin = new Vector3();
        this.ray = new Ray();
        this.normalizedRay = new Ray();
        // A 0.08 by 0.08 quad centred on the origin in the XY plane and facing +Z; all three
        // pieces reuse it, which is why dispose frees the model only once.
        Model rectModel = (new ModelBuilder()).createRect(-0.04F, -0.04F, 0.0F, 0.04F, -0.04F, 0.0F, 0.04F, 0.04F, 0.0F, -0.04F, 0.04F, 0.0F, 0.0F, 0.0F, 1.0F, new Material(), 25L);
        this.model = rectModel;
        TextureAtlas atlas = assets.getTextureAtlas();
        ModelUtils modelUtils = ModelUtils.INSTANCE;
        this.startLine = modelUtils.createTexturedInstance(this.model, atlas, "start_line", true);
        this.midLine = modelUtils.createTexturedInstance(this.model, atlas, "mid_line", true);
        this.endLine = modelUtils.createTexturedInstance(this.model, atlas, "end_line", true);
        this.lines.add(this.startLine);
        this.lines.add(this.midLine);
        this.lines.add(this.endLine);
    }

    /**
     * Recalculate the transform matrices applied to line models
     */
    public final void updateLines() {
        Matrix4  transform = new Matrix4();
        Vector3 collisionPoint = new Vector3();

        float  length;
        // Planes are tried in the order top, bottom, right, left; the first hit inside the span
        // (|x| < 10 for top and bottom, |y| < 5 for the sides) sets length to the distance from
        // origin, and missing all four leaves length at 0.
        if(Intersector.intersectRayPlane(this.getAimRay(), TableScene.topPlane, collisionPoint)
                && -10.0F < collisionPoint.x && 10.0F > collisionPoint.x) {
            length = collisionPoint.sub(this.origin).len();
        } else if(Intersector.intersectRayPlane(this.getAimRay(), TableScene.bottomPlane, collisionPoint)
                && -10.0F < collisionPoint.x && 10.0F > collisionPoint.x) {
            length = collisionPoint.sub(this.origin).len();
        } else if(Intersector.intersectRayPlane(this.getAimRay(), TableScene.rightPlane, collisionPoint)
                && -5.0F < collisionPoint.y && 5.0F > collisionPoint.y) {
            length = collisionPoint.sub(this.origin).len();
        } else if(Intersector.intersectRayPlane(this.getAimRay(), TableScene.leftPlane, collisionPoint)
                && -5.0F < collisionPoint.y && 5.0F > collisionPoint.y) {
            length = collisionPoint.sub(this.origin).len();
        } else {
            length = 0.0F;
        }

        transform.idt();
        ModelUtils modelUtils = ModelUtils.INSTANCE;
        Camera lineCamera = this.camera;
        Vector3 start = new Vector3(this.origin);
        Plane plane = PlaneHolder.raisedPlane;
        // A fresh copy of origin is passed so that whatever unprojectToPlane does with its
        // argument cannot change origin.
        transform.translate(modelUtils.unprojectToPlane(lineCamera, start, plane));
        transform.rotate(0.0F, 0.0F, 1.0F, this.angle);
        this.startLine.transform.set(transform);

        // Clamped to at least 0.16, two quad widths, so the end piece never sits closer than that
        // to the start piece.
        length = Math.max(0.16F, length);
        transform.idt();
        transform.translate(modelUtils.unprojectToPlane(this.camera, new Vector3(this.origin), plane));
        transform.rotate(0.0F, 0.0F, 1.0F, this.angle);
        // The middle quad is scaled along X by scale - 1 and then shifted inside its scaled frame;
        // for length 0.8, scale is 10.05, the quad becomes about 0.724 wide and its centre lands
        // about 0.396 along the line, bridging the start quad at 0 and the end quad at 0.8.
        float scale = length / 0.08F + 0.05F;
        transform.scale(scale - 1.0F, 1.0F, 1.0F);
        transform.translate((length / 2.0F + 0.04F) / scale, 0.0F, 0.0F);
        this.midLine.transform.set(transform);
        transform.idt();
        transform.translate(modelUtils.unprojectToPlane(this.camera, new Vector3(this.origin), plane));
        transform.rotate(0.0F, 0.0F, 1.0F, this.angle);
        transform.translate(length, 0.0F, 0.0F);
        this.endLine.transform.set(transform);
    }

    @Override
    public void dispose() {
        Iterator<ModelInstance> iterator = this.lines.iterator();

        while(iterator.hasNext()) {
            ModelInstance line = iterator.next();
            Iterable<Material> materials = line.materials;

            for(Material material : materials) {
                material.clear();
            }
        }

        this.lines.clear();
        this.model.dispose();
    }
}
