/*
 * Two libGDX helpers for the overlay. One maps a 3D point to the spot on a plane under the same
 * screen pixel; the other builds a model instance textured from an atlas region.
 */
package app.render.util

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.math.Intersector
import com.badlogic.gdx.math.Plane
import com.badlogic.gdx.math.Vector3

/** Overlay helpers for the table scene. */
object ModelUtils {

    /** The point of [plane] seen on the same screen pixel as [point]; [point] is not changed. */
    fun unprojectToPlane(camera: Camera, point: Vector3, plane: Plane): Vector3 {
        // camera.project rewrites its argument in place, hence the copy.
        val screen = camera.project(Vector3(point))
        // project measures y from the bottom edge while getPickRay expects it from the top, so y
        // is flipped using the screen height.
        val ray = camera.getPickRay(screen.x, Gdx.graphics.height - screen.y)
        val result = Vector3()
        // The boolean result is not read. When the ray misses the plane, result keeps its zero
        // value.
        Intersector.intersectRayPlane(ray, plane, result)
        return result
    }

    /** An instance of [model] whose first material shows the atlas [region], alpha-blended if [blending]. */
    fun createTexturedInstance(model: Model, atlas: TextureAtlas, region: String, blending: Boolean): ModelInstance {
        val instance = ModelInstance(model)
        val material = instance.materials[0]
        // Clearing drops every attribute the material had, so only the texture and the optional
        // blending remain. The model must have at least one material.
        material.clear()
        val attribute = TextureAttribute(TextureAttribute.Diffuse, atlas.findRegion(region))
        attribute.textureDescription.minFilter = Texture.TextureFilter.Linear
        attribute.textureDescription.magFilter = Texture.TextureFilter.Linear
        material.set(attribute)
        if (blending) material.set(BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA))
        return instance
    }
}
