/*
 * Builds the static physics bodies and the textured visual model of the game table. The
 * constructor loads one table collision mesh and six border meshes from GameAssets and turns each
 * into a zero-mass triangle-mesh rigid body. Borders get high restitution, contact callback
 * settings and their id in userData so collisions with them can be told apart, and they are kept
 * in both staticBodies and borderBodies. A separate textured table model becomes the single entry
 * in instances, and the static rectangles and planes describe the table's extent in the XY plane.
 * The bodies are not added to any physics world here; dispose frees each body and its shape.
 */
package app.game.scene.model;

import app.audio.GameAssets;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.Collision;
import com.badlogic.gdx.physics.bullet.collision.btBvhTriangleMeshShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.collision.btTriangleInfoMap;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public final class TableScene implements Disposable {
    /**
     * Each id selects the mesh file "models/border<id>.g3db" and becomes the body's userData; for
     * example, id 3 loads models/border3.g3db.
     */
    public static final int[] borderIds = new int[]{
            1,
            2,
            3,
            4,
            5,
            6
    };
    /**
     * The table spans x -10..10 and y -5..5 (origin -10,-5, size 20 by 10), the same edges the
     * four planes below pass through.
     */
    public static final Rectangle tableBounds = new Rectangle(
            -10f, -5f, //position
            20f, 10f //size
    );
    /**
     * Inset by 0.34 on each side of tableBounds: -10 + 0.34 = -9.66, and 20 - 2 * 0.34 = 19.32.
     */
    public static final Rectangle innerBounds = new Rectangle(
            -9.66f, -4.66f,
            19.32f, 9.32f
    );
    /**
     * Each plane's normal points outward from the table, through a point on the matching edge of
     * tableBounds.
     */
    public static final Plane topPlane = new Plane(
            new Vector3(0, 1, 0),
            new Vector3(0, 5f, 0)
    );
    public static final Plane bottomPlane = new Plane(
            new Vector3(0, -1, 0),
            new Vector3(0, -5f, 0)
    );
    public static final Plane rightPlane = new Plane(
            new Vector3(1, 0, 0),
            new Vector3(10f, 0, 0)
    );
    public static final Plane leftPlane = new Plane(
            new Vector3(-1, 0, 0),
            new Vector3(-10f, 0, 0)
    );

    public final GameAssets assets;
    public final Array<btRigidBody> staticBodies; // Table elements
    public final Array<btRigidBody> borderBodies; // Border elements
    public final Array<ModelInstance> instances;

    public TableScene() {
        assets = GameAssets.companion.getInstance();
        staticBodies = new Array<btRigidBody>();
        borderBodies = new Array<btRigidBody>();
        instances = new Array<ModelInstance>();

        btCollisionShape shape;
        btRigidBody body;
        btRigidBody.btRigidBodyConstructionInfo info;
        // Every body here has mass 0, so it is static and gets zero local inertia; the same vector
        // is reused for all seven bodies.
        Vector3 localInertia = new Vector3(0, 0, 0);

        //Create table physics

        //Get shape from stored model
        Model staticModel = assets.loadModel("models/table_static.g3db");
        // The table mesh shape is used as loaded, without the BVH build, margin and internal-edge
        // setup applied to the border shapes below.
        shape = new btBvhTriangleMeshShape(staticModel.meshParts);

        //load physics object with its static mass = 0
        info = new btRigidBody.btRigidBodyConstructionInfo(
                0f, null, shape, localInertia
        );
        // No bounce off the table surface, with fairly high friction.
        info.setRestitution(0f);
        info.setFriction(0.7f);

        body = new btRigidBody(info);
        this.staticBodies.add(body);
        // The construction info is freed right after the body is built; the body keeps the shape,
        // which dispose later retrieves through getCollisionShape.
        info.dispose(); info = null;

        //Create borders using static models

        for (int borderId : borderIds) {
            Model borderModel = assets.loadModel("models/border" + borderId + ".g3db");
            btBvhTriangleMeshShape triangleShape = new btBvhTriangleMeshShape(borderModel.meshParts);
            // Zero margin puts contact at the mesh surface itself. The internal-edge info
            // generated into map, together with the custom material callback flag set below, is
            // Bullet's way of reducing bumps where a ball crosses seams between border triangles.
            triangleShape.buildOptimizedBvh();
            triangleShape.setMargin(0f);
            btTriangleInfoMap map = new btTriangleInfoMap();
            Collision.btGenerateInternalEdgeInfo(triangleShape, map);

            info = new btRigidBody.btRigidBodyConstructionInfo(
                    0f, null, triangleShape, localInertia
            );
            // Restitution near 1 lets balls rebound from borders while keeping most of their
            // speed.
            info.setRestitution(0.97f);
            info.setFriction(0.5f);

            btRigidBody o = new btRigidBody(info);
            // libGDX contact callbacks fire for this body only against objects whose callback flag
            // shares a bit with the filter value 2.
            o.setContactCallbackFlag(8);
            o.setContactCallbackFilter(2);//Trigger only with ball
            // The border id travels with the body so a contact handler can tell which border was
            // hit.
            o.userData = borderId;
            o.setCollisionFlags( o.getCollisionFlags() |
                    btCollisionObject.CollisionFlags.CF_CUSTOM_MATERIAL_CALLBACK);
            // Borders sit in both lists; dispose frees bodies only through staticBodies, so each
            // one is freed exactly once.
            this.staticBodies.add(o);
            this.borderBodies.add(o);
            info.dispose();info = null;
        }

        //Create textured table model
        Model tableModel = assets.loadModel("models/table.g3db");
        TextureAtlas atlas = assets.getTextureAtlas();
        ModelInstance instance = new ModelInstance(tableModel);
        // Same texturing as in RegionQuad: the default material is emptied and replaced by the
        // "table" atlas region with linear filtering, but without blending.
        instance.materials.get(0).clear();
        Material material = instance.materials.get(0);
        TextureAttribute attribute = new TextureAttribute(TextureAttribute.Diffuse, atlas.findRegion("table"));
        TextureDescriptor<Texture> textureDescription = attribute.textureDescription;
        textureDescription.magFilter = textureDescription.minFilter = Texture.TextureFilter.Linear;
        material.set(attribute);
        instances.add(instance);
    }

    @Override
    public void dispose() {
        for (ModelInstance instance : instances)
            for (Material material : instance.materials)
                material.clear();
        instances.clear();
        // borderBodies is only cleared, because its bodies are also in staticBodies and are freed
        // in the loop below.
        borderBodies.clear();
        for(btRigidBody body : staticBodies) {
            // The shape is read before the body is disposed, since the body can no longer be
            // queried afterwards.
            btCollisionShape shape = body.getCollisionShape();
            body.dispose();
            shape.dispose();
        }
        staticBodies.clear();
    }
}
