/*
 * Builds sixteen balls numbered 0 to 15, each with its own sphere shape and rigid body, a grey
 * diffuse tint, the atlas texture for its number, and a random starting orientation. Each body's
 * userData points back to its Ball, so a body taken from the physics world leads to its ball.
 * resetBalls clears per-ball cue offsets and flags, and dispose frees bodies, shapes and
 * materials.
 */
package app.game.scene.model;

import app.audio.GameAssets;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.collision.btSphereShape;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public final class BallSet implements Disposable {

    public static final int[] ballNumbers = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    public final Array<Ball> balls;

    public final GameAssets assets = GameAssets.companion.getInstance();

    public final void resetBalls() {
        // Resets only the cue offset and flags; body transforms and Bullet velocities stay
        // as they are.
        for(Ball ball : this.balls) {
            ball.cueOffset.set(0.0F, 0.0F);
            ball.dirty = true;
            ball.inPlay = false;
        }

    }

    @Override
    public void dispose() {
        for(Ball ball : this.balls) {
            // userData is dropped before the ball is disposed, and the shape is fetched first
            // because ball.dispose disposes the body that holds it; each ball owns its own shape,
            // so each shape is freed exactly once.
            ball.body.userData = null;
            btCollisionShape shape = ball.body.getCollisionShape();
            ball.dispose();
            shape.dispose();
        }

        this.balls.clear();
    }

    public BallSet () {
        Array<Ball> balls = new Array<Ball>(ballNumbers.length);
        for (int i = 0; i < ballNumbers.length; i++) {
            Vector3 inertia = new Vector3();
            btCollisionShape ballShape = new btSphereShape(0.34F);
            // Mass 2.8 and the 0.34 radius produce the local inertia written into inertia; the
            // construction info gets no motion state because Ball installs its own.
            ballShape.calculateLocalInertia(2.8F, inertia);
            btRigidBody.btRigidBodyConstructionInfo bodyInfo = new btRigidBody.btRigidBodyConstructionInfo(2.8F, null, ballShape, inertia);
            bodyInfo.setRestitution(0.97F);
            bodyInfo.setLinearDamping(0.05F);
            bodyInfo.setAngularDamping(0.5F);
            bodyInfo.setFriction(0.6F);
            bodyInfo.setRollingFriction(0.0F);
            bodyInfo.setAdditionalDamping(true);
            bodyInfo.setAdditionalLinearDampingThresholdSqr(10.0F);
            bodyInfo.setAdditionalAngularDampingThresholdSqr(10.0F);
            bodyInfo.setAdditionalDampingFactor(0.998F);
            bodyInfo.setAdditionalAngularDampingFactor(0.998F);

            Ball ball = new Ball(assets.loadModel("models/ball.g3db"), bodyInfo);

            ball.materials.get(0).clear();
            ball.materials.get(0).set(ColorAttribute.createDiffuse(0.75F, 0.75F, 0.75F, 1.0F));
            Attributes material = (Attributes)ball.materials.get(0);
            // Region names run from ball0 to ball15, taken from ballNumbers at the loop index.
            TextureAtlas.AtlasRegion region = assets.getTextureAtlas().findRegion("ball" + ballNumbers[i]);
            TextureAttribute attribute = new TextureAttribute(TextureAttribute.Diffuse, region);
            TextureDescriptor descriptor = attribute.textureDescription;
            descriptor.magFilter = Texture.TextureFilter.Linear;
            descriptor.minFilter = Texture.TextureFilter.Linear;
            material.set(attribute);

            ball.transform.idt();
            // Each axis gets a random whole-degree turn from 0 to 360, applied before
            // proceedToTransform so the body starts with the orientation the model shows.
            ball.transform.rotate(1.0F, 0.0F, 0.0F, (float)MathUtils.random(0, 360));
            ball.transform.rotate(0.0F, 1.0F, 0.0F, (float)MathUtils.random(0, 360));
            ball.transform.rotate(0.0F, 0.0F, 1.0F, (float)MathUtils.random(0, 360));

            btRigidBody body = ball.body;
            Matrix4 transform = ball.transform;
            body.proceedToTransform(transform);
            // Flag 8 is ORed in so flags already set stay; callback flag and filter are both 2, so
            // balls select one another in libGDX's contact-callback filtering.
            body.setCollisionFlags(body.getCollisionFlags() | 8);
            body.setActivationState(4);
            body.setContactCallbackFlag(2);
            body.setContactCallbackFilter(2);
            ball.body.userData = ball;
            ball.number = ballNumbers[i];
            // Once the body is built the construction info is no longer used, so it is freed
            // straight away, once per ball.
            bodyInfo.dispose();

            balls.add(ball);
        }

        this.balls = balls;
    }
}
