/*
 * Builds a Bullet physics dynamics world together with the native objects it depends on, and
 * releases them together. The instance initializer initializes Bullet, then passes a default
 * collision configuration, a dispatcher built on it, an axis-sweep broadphase bounded to a box
 * around the table, and a sequential-impulse solver into one discrete dynamics world, which also
 * gets a debug drawer. Each piece is a public final field, so other code can add bodies to
 * dynamicsWorld or read the debug output. dispose frees the world first and its dependencies after
 * it.
 */
package app.game.scene.model;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.DebugDrawer;
import com.badlogic.gdx.physics.bullet.collision.btAxisSweep3;
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseInterface;
import com.badlogic.gdx.physics.bullet.collision.btCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btDispatcher;
import com.badlogic.gdx.physics.bullet.dynamics.btConstraintSolver;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;
import com.badlogic.gdx.utils.Disposable;

public final class PhysicsWorld implements Disposable {
    public final btCollisionConfiguration collisionConfiguration;
    public final btDispatcher dispatcher;
    public final btBroadphaseInterface broadphase;
    public final btConstraintSolver solver;
    public final DebugDrawer debugDrawer;
    public final btDynamicsWorld dynamicsWorld;

    {
        // The native Bullet library must be initialized before any of the Bullet objects below are
        // constructed.
        Bullet.init();

        collisionConfiguration = new btDefaultCollisionConfiguration();
        dispatcher = new btCollisionDispatcher(collisionConfiguration);
        //The world's bounds for broadphase collision detection
        broadphase = new btAxisSweep3(new Vector3(-12f, -6f, -2f), new Vector3(12f, 6f, 2f));
        solver = new btSequentialImpulseConstraintSolver();

        DebugDrawer dd = new DebugDrawer();
        //Debug drawing mode flags
        dd.setDebugMode(8193);
        debugDrawer = dd;

        btDiscreteDynamicsWorld dw = new btDiscreteDynamicsWorld(
                dispatcher, broadphase, solver, collisionConfiguration
        );
        // Gravity points along negative Z, so Z is the vertical axis; the broadphase box above is
        // also thinnest in Z (-2 to 2) against 24 by 12 in X and Y.
        dw.setGravity(new Vector3(0, 0, -110));
        // Motion states are interpolated and all synchronized each step, while AABBs are not
        // forced to update for every object, only for active ones.
        dw.setLatencyMotionStateInterpolation(true);
        dw.setSynchronizeAllMotionStates(true);
        dw.setForceUpdateAllAabbs(false);
        dw.setDebugDrawer(debugDrawer);
        dynamicsWorld = dw;
    }

    @Override
    public void dispose() {
        // The world is disposed before the solver, broadphase, dispatcher and configuration it was
        // built from, so it never outlives them.
        dynamicsWorld.dispose();
        solver.dispose();
        broadphase.dispose();
        dispatcher.dispose();
        collisionConfiguration.dispose();
        debugDrawer.dispose();
    }
}
