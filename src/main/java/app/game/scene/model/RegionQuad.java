/*
 * Builds a flat textured quad centered on the origin from a named region of the shared texture
 * atlas, with alpha blending so transparent parts of the image show through. The constructor
 * creates one rectangle model in the XY plane facing +Z. It wraps the model in a single instance
 * whose first material is replaced by the atlas texture and a blending attribute, and stores that
 * instance in instances for rendering. dispose clears the materials and frees the model but does
 * not dispose the atlas texture.
 */
package app.game.scene.model;

import app.audio.GameAssets;

import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Quad with some image as a texture on it
 */
public final class RegionQuad implements Disposable {
    public final GameAssets assets;
    public final Array<ModelInstance> instances;
    public final Model model;

    /**
     * Corners run counter-clockwise from (-width/2, -height/2) with normal (0,0,1); for example,
     * width 2 and height 1 give a quad spanning x -1..1 and y -0.5..0.5 at z 0.
     */
    public RegionQuad(float width, float height, String atlasRegionName) {
        assets = GameAssets.companion.getInstance();
        instances = new Array<ModelInstance>();

        //Create model
        model = new ModelBuilder().createRect(
                -width / 2f, -height / 2f, 0,
                width / 2f, -height / 2f, 0,
                width / 2f, height / 2f, 0,
                -width / 2f, height / 2f, 0,
                0f, 0f, 1,
                new Material(),
                (VertexAttributes.Usage.Position | VertexAttributes.Usage.TextureCoordinates | VertexAttributes.Usage.Normal)
        );
        //Set texture
        TextureAtlas atlas = assets.getTextureAtlas();
        ModelInstance instance = new ModelInstance(model);
        // The default material from ModelBuilder is emptied so that only the texture and blending
        // attributes set below apply.
        instance.materials.get(0).clear();
        Material material = instance.materials.get(0);
        TextureAttribute attribute = new TextureAttribute(TextureAttribute.Diffuse, atlas.findRegion(atlasRegionName));
        TextureDescriptor<Texture> textureDescription = attribute.textureDescription;
        // Linear filtering for both magnification and minification smooths the image when the quad
        // is drawn larger or smaller than the region.
        textureDescription.magFilter = textureDescription.minFilter = Texture.TextureFilter.Linear;
        material.set(attribute);
        // Standard alpha blending: source color is weighted by its alpha, the existing color by
        // one minus that alpha.
        instance.materials.get(0).set(new BlendingAttribute(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA));
        instances.add(instance);
    }

    @Override
    public void dispose() {
        // Materials are cleared and the list emptied before the model is disposed, so no instance
        // still refers to the freed model.
        for (ModelInstance instance : instances)
            for (Material material : instance.materials)
                material.clear();
        instances.clear();
        model.dispose();
    }
}
