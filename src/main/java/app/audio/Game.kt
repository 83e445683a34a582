/*
 * Runs one billiards session as a libGDX application and input listener. create starts a coroutine
 * on the render thread that loads the atlas, models and sounds, builds the table view and a local
 * or networked pyramid match, then attaches input and restarts the match. Until that coroutine
 * assigns engine and match, render only clears the screen and touch events go unhandled. Touches
 * go to the table view, lifecycle pause goes to the match, and dispose releases the match, the
 * view and the assets.
 */
package app.audio

import app.game.scene.BilliardTable
import app.game.scene.GameView
import app.game.scene.model.TableScene
import app.game.ui2.GameControl
import app.game.ui2.UiListener
import app.net.session.MessageChannel
import app.network.jobs.LocalPyramid
import app.network.jobs.NetworkPyramid
import app.network.jobs.PyramidGame
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader
import com.badlogic.gdx.utils.UBJsonReader
import com.brivirex.billiards.core.network.GameSetup
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class Game(
    private val platformControl: UiListener,
    private val gameType: PyramidMode,
    private val gameSetup: GameSetup,
    private val connector: MessageChannel?,
) : ApplicationListener,
    InputProcessor {
    /**
     * Shared asset instance: every load below is queued on it, and dispose releases it.
     */
    private val assets = GameAssets.companion.getInstance()
    private val tag = Game::class.java.simpleName
    private var engine: GameView? = null
    private var match: PyramidGame? = null

    override fun create() {
        Gdx.app.log(tag, "create")
        // Binds the coroutine main dispatcher to the rendering thread
        KtxAsync.initiate()
        val r = Gdx.graphics.width
        val h = Gdx.graphics.height
        Gdx.gl.glViewport(0, 0, r, h)
        Gdx.gl.glClearColor(.8f, .8f, .8f, 1f)

        KtxAsync.launch {
            platformControl.showLoading()

            val width = Gdx.graphics.width
            val height = Gdx.graphics.height
            // The when takes the first range that matches, so exactly 1024 gives x1 and 2048 gives
            // x2. For example, 1920x1080 gives 1920 and so x2, while 2560x1440 gives x4.
            val size = if (width > height) width else height
            // Atlas resolution is picked by the larger screen side
            val textureSize = when (size) {
                in 0..1024 -> "x1"
                in 1024..2048 -> "x2"
                else -> "x4"
            }
            // The chosen path is kept on assets and is also the key the atlas is loaded under.
            assets.atlas3DPath = assets.textureAtlasPath(textureSize)

            assets.load(assets.atlas3DPath, TextureAtlas::class.java)
            // The model loader is set before any .g3db file is queued, so the binary models are
            // read with the UBJson reader.
            assets.setLoader(Model::class.java, G3dModelLoader(UBJsonReader()))
            assets.load("models/table.g3db", Model::class.java)
            assets.load("models/table_static.g3db", Model::class.java)
            assets.load("models/ball.g3db", Model::class.java)
            for (i in TableScene.borderIds) {
                assets.load("models/border$i.g3db", Model::class.java)
            }
            for (text in GameAssets.cueSoundPaths) {
                assets.load(text, Sound::class.java)
            }
            for (text in GameAssets.ballSoundPaths) {
                assets.load(text, Sound::class.java)
            }
            for (text in GameAssets.pocketSoundPaths) {
                assets.load(text, Sound::class.java)
            }
            for (text in GameAssets.borderSoundPaths) {
                assets.load(text, Sound::class.java)
            }
            // Everything queued above is loaded here, before the table view and the match are
            // built.
            assets.finishLoading()

            val engine = BilliardTable()
            // The local val shadows the field; assigning the field is what lets render and the
            // touch handlers reach the view.
            this@Game.engine = engine
            match = when (gameType) {
                PyramidMode.LOCAL_PYRAMID -> LocalPyramid(platformControl, engine, gameSetup)
                // The cast requires a non-null connector for network mode; local mode never reads
                // it.
                PyramidMode.NETWORK_PYRAMID -> NetworkPyramid(platformControl, engine, gameSetup, connector as MessageChannel)
            }
            // Keeps the loading screen up for a further 1.5 seconds after loading ends.
            delay(1500)
            platformControl.hideLoading()
            // Input is attached only once the match exists, so no touch reaches a table without a
            // game.
            Gdx.input.inputProcessor = this@Game
            match?.restart()
        }
    }

    /**
     * Valid only after create's coroutine has assigned match; before that, the cast of null fails.
     */
    val gameControl: GameControl
        get() = match as GameControl

    override fun dispose() {
        Gdx.app.log(tag, "dispose")
        // Input is detached first so no touch reaches a view while it is being disposed; the
        // match, view and assets are then released in reverse order of creation.
        Gdx.input.inputProcessor = null
        match?.dispose()
        engine?.dispose()
        assets.dispose()
    }

    override fun keyDown(keycode: Int): Boolean = false

    override fun keyTyped(character: Char): Boolean = false

    override fun keyUp(keycode: Int): Boolean = false

    override fun mouseMoved(screenX: Int, screenY: Int): Boolean = false

    override fun pause() {
        Gdx.app.log(tag, "pause")
        match?.pause()
    }

    override fun render() {
        val mask = GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT
        // When the buffer format reports coverage sampling, its buffer is cleared along with
        // colour and depth.
        Gdx.gl.glClear(if (Gdx.graphics.bufferFormat.coverageSampling) mask or GL20.GL_COVERAGE_BUFFER_BIT_NV else mask)
        engine?.render(Gdx.graphics.deltaTime)
    }

    override fun resize(width: Int, height: Int) {
    }

    override fun resume() {
        Gdx.app.log(tag, "resume")
    }

    override fun scrolled(amountX: Float, amountY: Float): Boolean = false

    /**
     * Returns false while engine is null, which leaves the event unhandled.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean =
        engine?.touchDown(screenX, screenY) ?: false

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean =
        engine?.touchDragged(screenX, screenY) ?: false

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean =
        engine?.touchUp(screenX, screenY) ?: false
}
