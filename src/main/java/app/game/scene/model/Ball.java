/*
 * Couples a rendered ball model with its Bullet rigid body by giving the body a motion state that
 * reads and writes the instance's own transform matrix, so simulation steps move the drawn ball
 * without any copy step. moveTo and place teleport the ball through that same matrix, and stop
 * zeroes its motion. getPosition and getRotation read the matrix into reusable buffers.
 */
package app.game.scene.model;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.physics.bullet.linearmath.btMotionState;
import com.badlogic.gdx.utils.Disposable;

public final class Ball extends ModelInstance implements Disposable {

    public int number;

    public Rectangle bounds;

    public Vector2 cueOffset;

    public boolean dirty;

    public boolean inPlay;

    public final Vector3 positionBuffer;

    public final Quaternion rotationBuffer;

    /**
     * Returns the shared buffer, which the next call overwrites; copy it to keep the value.
     */
    public final Vector3 getPosition() {
        Vector3 position = this.positionBuffer;
        this.transform.getTranslation(position);
        return position;
    }

    public final Quaternion getRotation() {
        Quaternion quaternion = this.rotationBuffer;
        this.transform.getRotation(quaternion);
        return quaternion;
    }

    public final class BallMotionState extends btMotionState {
        public Matrix4 transform;

        @Override
        public void getWorldTransform(Matrix4 worldTrans) {
            worldTrans.set(this.transform);
        }

        @Override
        public void setWorldTransform(Matrix4 worldTrans) {
            this.transform.set(worldTrans);
        }

        public BallMotionState() {
            this.transform = new Matrix4();
        }
    }

    public final BallMotionState motionState;

    public final btRigidBody body;

    public Ball(Model ballModel, btRigidBody.btRigidBodyConstructionInfo bodyInfo) {
        super(ballModel);
        this.body = new btRigidBody(bodyInfo);
        this.motionState = new BallMotionState();
        this.bounds = new Rectangle();
        this.dirty = true;
        this.cueOffset = new Vector2(0.0F, 0.0F);
        this.positionBuffer = new Vector3();
        this.rotationBuffer = new Quaternion();
        // Motion state shares the instance transform with the physics body
        Matrix4 transform = this.transform;
        this.motionState.transform = transform;
        this.body.setMotionState(this.motionState);
    }

    public static void moveTo(Ball ball, float x, float y, float z, int mask) {
        // Bit 4 of mask replaces z with 0.34, the sphere radius BallSet gives every ball; place
        // passes it, so place(1, 2) moves the ball to (1, 2, 0.34).
        if((mask & 4) != 0) {
            z = 0.34F;
        }

        ball.transform.setTranslation(x, y, z);
        // setTranslation keeps the current rotation, and this pushes the whole transform into the
        // body so the physics body jumps to the same pose.
        ball.body.proceedToTransform(ball.transform);
    }

    public void place(float x, float y) {
        moveTo(this, x, y, 0.0F, 4);
    }

    @Override
    public void dispose() {
        this.body.dispose();
        this.motionState.dispose();
        Iterable<Material> materials = this.materials;

        for(Material material : materials) {
            material.clear();
        }

    }

    public final void stop() {
        this.body.setLinearVelocity(new Vector3(0.0F, 0.0F, 0.0F));
        this.body.setAngularVelocity(new Vector3(0.0F, 0.0F, 0.0F));
        this.body.clearForces();
    }
}
