/*
 * Asset manager that reads from local storage and, before queuing any file, decrypts an encrypted
 * copy from the internal files (same path plus a trailing underscore) into that local path. load
 * drives this: it decrypts the requested file, and for an atlas also its png page, then defers to
 * AssetManager, which reads queued files back through the LocalFileHandleResolver. One shared
 * instance is handed out by Companion.getInstance and cleared again on dispose. Typed getters
 * fetch finished assets, and the static path lists name the sound files SoundEffects pulls out
 * after loading.
 */
package app.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.LocalFileHandleResolver;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Model;

import kotlin.collections.CharIterator;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.CharRange;
import kotlin.text.Charsets;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class GameAssets extends AssetManager {

    /**
     * Prefix and suffix that textureAtlasPath joins around a resolution; ATLAS_EXT also marks
     * which loads need a png decrypted as well.
     */
    private static final String TEXTURES_3D = "textures/texture3d-";
    private static final String ATLAS_EXT = ".atlas";

    /**
     * Sound file paths grouped by event; SoundEffects fetches each one with loadSound, so every
     * path must have finished loading first.
     */
    public static final List<String> cueSoundPaths;
    public static final List<String> ballSoundPaths;
    public static final List<String> pocketSoundPaths;
    public static final List<String> borderSoundPaths;

    /**
     * Path of the active 3D atlas; getTextureAtlas throws IllegalStateException until this is set.
     */
    public String atlas3DPath;

    static {
        cueSoundPaths = CollectionsKt.listOf("sounds/cue1.wav", "sounds/cue2.wav");
        ballSoundPaths = CollectionsKt.listOf("sounds/ball1.wav", "sounds/ball2.wav", "sounds/ball3.wav");
        pocketSoundPaths = CollectionsKt.listOf("sounds/pocket1.wav", "sounds/pocket2.wav");
        borderSoundPaths = CollectionsKt.listOf("sounds/border1.wav", "sounds/border2.wav");
    }

    public static final class Companion {
        private Companion() {
            super();
        }

        /**
         * Lazily creates the single manager with double-checked locking: the volatile instance is
         * read once without a lock, and read again under the Companion's lock, so two threads
         * racing past the first check still build only one manager.
         */
        public final GameAssets getInstance() {
            GameAssets ourInstance = GameAssets.instance;
            GameAssets result;
            if (ourInstance == null) {
                synchronized (this) {
                    GameAssets locked = GameAssets.instance;
                    if (locked == null) {
                        GameAssets created = new GameAssets();

                        GameAssets.instance = created;
                        result = created;
                    } else {
                        result = locked;
                    }
                }
            } else {
                result = ourInstance;
            }
            return result;
        }

    }

    /**
     * Volatile so a manager published inside the lock is seen fully built by threads on the
     * unlocked fast path; dispose resets it to null.
     */
    public static volatile GameAssets instance = null;

    public static final Companion companion = new Companion();

    /**
     * Decrypts the internal file filePath + "_" with AES and writes the plaintext to local
     * filePath, replacing any earlier copy. Any exception, checked ones included, propagates
     * unchanged through sneakyThrow.
     */
    public final void decryptAsset(String filePath) {
        try {
            FileHandle input = Gdx.files.internal(filePath + "_");
            FileHandle output = Gdx.files.local(filePath);
            if (output.exists()) {
                output.delete();
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            Iterator<Character> letterIterator = new CharRange('a', 'z').iterator();

            // The key is the MD5 digest of the alphabet read in steps of seven letters
            String alphabet = "";
            while (letterIterator.hasNext()) {
                alphabet = alphabet + ((CharIterator) letterIterator).nextChar();
            }
            // Collects one index per letter, starting at 7 and stepping by 7 modulo the alphabet
            // length; because 7 and 26 share no factor, the 26 indices use every letter exactly
            // once, in a new order.
            ArrayList<Integer> indices = new ArrayList<>();
            int length = alphabet.length();
            int i = 0;
            int index = 7;
            while (i < length) {
                indices.add(Integer.valueOf(index));
                index = (index + 7) % alphabet.length();
                i++;
            }
            // Maps each index to its letter, giving the reordered alphabet that becomes the key
            // text.
            ArrayList<Character> shuffled = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator<Integer> indexIterator = indices.iterator();
            while (indexIterator.hasNext()) {
                shuffled.add(Character.valueOf(alphabet.charAt(indexIterator.next().intValue())));
            }

            String keyText = "";
            Iterator<Character> charIterator = shuffled.iterator();
            while (charIterator.hasNext()) {
                keyText = keyText + charIterator.next().charValue();
            }
            byte[] bytes = keyText.getBytes(Charsets.UTF_8);

            // MD5 yields 16 bytes, which SecretKeySpec takes as a 128-bit AES key.
            byte[] digest = messageDigest.digest(bytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, new SecretKeySpec(digest, "AES"));

            // The whole file is decrypted in one doFinal call; append false makes writeBytes
            // overwrite the output.
            output.writeBytes(cipher.doFinal(input.readBytes()), false);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Clearing the shared instance lets getInstance build a fresh manager after disposal.
        instance = null;
    }

    /**
     * Every load first writes the decrypted file to local storage, because the base manager
     * resolves fileName through the LocalFileHandleResolver. super.load only queues the file, so
     * loading completes later through update or finishLoading.
     */
    @Override
    public <T> void load(String fileName, Class<T> type, AssetLoaderParameters<T> parameters) {
        decryptAsset(fileName);
        if (fileName.endsWith(ATLAS_EXT)) {
            // An atlas also needs its texture: same name with the extension replaced by "png"
            int index = fileName.lastIndexOf(".");
            String pngName = fileName;
            if (index != -1) {
                int i = index + 1;
                int length = fileName.length();
                if (length < i) {
                    throw new IndexOutOfBoundsException("End index (" + length + ") is less than start index (" + i + ").");
                }
                // Rebuilds the name as everything up to and including the last dot, followed by
                // png; for example textures/texture3d-hd.atlas becomes textures/texture3d-hd.png.
                StringBuilder sb = new StringBuilder();

                sb.append(fileName, 0, i);

                sb.append((CharSequence) "png");
                sb.append(fileName, length, fileName.length());

                pngName = sb.toString();
            }
            decryptAsset(pngName);
        }
        super.load(fileName, type, parameters);
    }

    public GameAssets() {
        // Resolves asset names against local storage, where decryptAsset writes its output.
        super(new LocalFileHandleResolver());
    }

    /**
     * Returns an already loaded model; AssetManager.get throws if the path was never loaded or has
     * not finished loading.
     */
    public final Model loadModel(String modelPath) {
        Object asset = get(modelPath, Model.class);
        return (Model) asset;
    }

    /**
     * Same precondition as loadModel: the sound must already be loaded.
     */
    public final Sound loadSound(String soundPath) {
        Object asset = get(soundPath, Sound.class);
        return (Sound) asset;
    }

    public final TextureAtlas getTextureAtlas() {
        String str = this.atlas3DPath;
        if (str != null) {
            Object asset = get(str, TextureAtlas.class);
            return (TextureAtlas) asset;
        }
        throw new IllegalStateException("atlas3DPath has not been initialized");
    }

    /**
     * Builds the atlas path for a resolution; for example hd gives textures/texture3d-hd.atlas.
     */
    public final String textureAtlasPath(String resolution) {
        return TEXTURES_3D + resolution + ATLAS_EXT;
    }

    /**
     * Rethrows any Throwable without wrapping: the cast to the inferred type parameter lets a
     * checked exception pass as unchecked, and the return type lets callers write throw
     * sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
