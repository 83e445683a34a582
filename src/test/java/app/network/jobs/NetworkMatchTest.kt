/*
 * Runs two NetworkPyramid games against each other in one process. Each side has its own
 * BilliardTable and Screen recorder, and a pair of unbounded channels joins them, carrying every
 * message through its byte form. connect builds and restarts both sides on the LocalMatchTest
 * harness's libGDX loop. until steps both tables frame by frame, recording the client's states in
 * seen, until a condition holds, and shoot waits for a ready state, releases an aimed shot and
 * waits for the roll to start and end. The tests check a replayed shot and foul, a lag tie and
 * game over, and the quit and disconnect dialogs.
 */
package app.network.jobs

import app.game.scene.BilliardTable
import app.game.scene.BilliardTable.State
import app.game.ui2.UiElement
import app.game.ui2.UiListener
import app.net.message.Message
import app.net.session.MessageChannel
import app.net.session.MessageChannel.Role
import app.network.jobs.PyramidGame.Player
import com.badlogic.gdx.Gdx
import com.brivirex.billiards.core.network.GameSetup
import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NetworkPyramid (issue 7) on both ends of an in-memory channel pair, each with its own engine. */
@RunWith(RobolectricTestRunner::class)
class NetworkMatchTest {
    /** One end of a connection: what one side sends, the other receives, through the message codec. */
    class Pipe(private val role: Role, private val inbox: Channel<Message>, private val outbox: Channel<Message>) : MessageChannel {
        /**
         * The message is turned into bytes and back, so the peer sees only what the codec carries.
         * On the unlimited channels used here, trySend fails only once the channel is closed, and
         * that failure is raised as the same IOException a lost connection gives.
         */
        override fun sendMessage(message: Message) {
            if (outbox.trySend(Message().fromBytes(message.toBytes())).isFailure) throw IOException("connection lost")
        }

        /**
         * Suspends until a message arrives. Once the inbox is closed and drained, receiveCatching
         * yields null and this throws, which is how a close on one end reaches the other side's
         * reader.
         */
        override suspend fun receiveMessage(): Message =
            inbox.receiveCatching().getOrNull() ?: throw IOException("connection lost")

        override fun getRole() = role
        /**
         * Each Pipe's inbox is the other's outbox, so closing one end closes both directions for
         * both peers.
         */
        override fun close() {
            inbox.close()
            outbox.close()
        }
    }

    /** The dialogs the game asked the screen for. */
    class Screen : UiListener {
        /**
         * Keeps every setData call in order with its data. The list is synchronized because the
         * games add to it while the test's conditions read it.
         */
        val dialogs: MutableList<Pair<UiElement, Any?>> = Collections.synchronizedList(mutableListOf())
        /**
         * True once any setData for the element has arrived, whatever its data. dismissDialog
         * removes nothing, so this never turns false again.
         */
        fun shown(e: UiElement) = dialogs.any { it.first == e }
        override fun setData(element: UiElement, data: Any?) { dialogs.add(element to data) }
        override fun setEnabled(element: UiElement, bEnabled: Boolean) {}
        override fun setBallCount(element: UiElement, count: Int) {}
        override fun showLoading() {}
        override fun setHighlighted(element: UiElement, highlighted: Boolean) {}
        override fun dismissDialog(element: UiElement) {}
        override fun hideLoading() {}
        override fun setText(element: UiElement, text: String) {}
        override fun setShown(element: UiElement, shown: Boolean) {}
        override fun clickButton(element: UiElement) {}
    }

    /**
     * Supplies the libGDX app and the frame loop (render) that every step here posts its work to.
     */
    val local = LocalMatchTest()
    lateinit var server: NetworkPyramid
    lateinit var client: NetworkPyramid
    val serverScreen = Screen()
    val clientScreen = Screen()
    /**
     * Holds every client table state recorded after a frame. A test can then check a state that
     * passed too quickly to catch with until, such as FRAME_SYNCHRONIZING.
     */
    val seen = mutableSetOf<State>()

    fun NetworkPyramid.table() = engine as BilliardTable
    /**
     * Maps each ball number to a copy of its position, so the snapshot does not move with later
     * frames.
     */
    fun NetworkPyramid.layout() = table().balls.associate { it.number to it.pos.cpy() }

    /** Runs frames of both tables (and the local screen the harness needs) until done holds. */
    fun until(done: () -> Boolean) = assertTrue(local.render.framesUntil({
        // Each frame advances both tables by the same 0.025 step, server first, then records the
        // client's state. If done never holds within the 20_000 limit, framesUntil's result fails
        // assertTrue instead of looping forever.
        Gdx.app.postRunnable {
            server.table().render(0.025f)
            client.table().render(0.025f)
            seen.add(client.table().state)
        }
        done()
    }, 20_000))

    /**
     * The harness is opened only once per test instance, because the third test calls connect
     * twice.
     */
    var opened = false

    fun connect(setup: GameSetup) {
        if (!opened) local.open()
        opened = true
        // The server reads a and writes b, and the client reads b and writes a. So b carries
        // server to client and a carries client to server.
        val a = Channel<Message>(Channel.UNLIMITED)
        val b = Channel<Message>(Channel.UNLIMITED)
        // Building and restarting both games is posted to the frame loop, so it runs there and not
        // on the test thread.
        Gdx.app.postRunnable {
            server = NetworkPyramid(serverScreen, BilliardTable(), setup, Pipe(Role.SERVER, a, b))
            // As the handoff merges it: each side is its own player 1.
            val names = setup.copy(playerName1 = setup.playerName2, playerName2 = setup.playerName1)
            // For GameSetup("S", "C", ...), the client's copy has player 1 "C" and player 2 "S".
            client = NetworkPyramid(clientScreen, BilliardTable(), names, Pipe(Role.CLIENT, b, a))
            server.restart()
            client.restart()
        }
        // One frame runs the posted block, so server and client are set before anything reads
        // these lateinit fields.
        local.render.frames(1)
    }

    /** The shooter strikes its selected ball from (x, y), as in the local test. */
    fun NetworkPyramid.shoot(x: Float, y: Float, angle: Float, power: Float, ready: State = State.AIMING) {
        // Waits for ready (AIMING by default, POWER for lag shots), then releases the shot in one
        // posted step. ROLLING must be seen before the last wait, or that wait would pass at once
        // because the state has not changed yet.
        val engine = table()
        until { engine.state == ready }
        Gdx.app.postRunnable {
            engine.enterPowerState()
            engine.setAim(x, y, angle, power)
            engine.touchUp(0, 0)
        }
        until { engine.state == State.ROLLING }
        until { engine.state != State.ROLLING }
    }

    @Test
    fun aShotIsReplayedOnThePeerAndAFoulHandsTheTurnOver() {
        connect(GameSetup("S", "C", 60, false, true, false, false, true, false))
        // 16 balls on both tables shows that both restarts have racked.
        until { server.table().balls.count() == 16 && client.table().balls.count() == 16 }
        // The test expects this first shot to foul and hand the turn over. The server then sees
        // PLAYER2, and the client, as its own player 1, sees PLAYER1 in REMOVAL.
        server.shoot(-8f, -4f, -90f, 0.5f)
        until { client.currentPlayer == Player.PLAYER1 && client.table().state == State.REMOVAL }
        // The client passed through FRAME_SYNCHRONIZING at some frame, and seen caught it after
        // the state had ended.
        assertTrue(State.FRAME_SYNCHRONIZING in seen)
        assertEquals(Player.PLAYER2, server.currentPlayer)
        // After the replay, both tables must hold the same ball numbers at positions within 1e-3
        // of each other.
        val end = server.layout()
        assertEquals(end.keys, client.layout().keys)
        client.layout().forEach { (n, pos) -> assertTrue("ball $n", pos.epsilonEquals(end.getValue(n), 1e-3f)) }
        // The removal button takes the client's selected ball. The server records it in
        // player2Balls, since the client's player 1 is player 2 from the server's side.
        val removed = client.table().selectedBallNumber
        Gdx.app.postRunnable { client.onWidgetClicked(UiElement.BUTTON_REMOVAL) }
        until { server.player2Balls == listOf(removed) }
        // 16 balls less the one removed.
        assertEquals(15, server.table().balls.count())
        assertEquals(listOf(removed), client.player1Balls)
    }

    @Test
    fun theLagTieGoesToTheServerAndGameOverReachesBoth() {
        connect(GameSetup("S", "C", 60, true, true, false, false, true, false))
        // Both lag shots are fired in POWER, client first, mirrored in y and angle with equal
        // power. The test expects this tie to go to the server.
        client.shoot(-5f, 2.5f, 90f, 0.3f, State.POWER)
        server.shoot(-5f, -2.5f, -90f, 0.3f, State.POWER)
        until { server.table().balls.count() == 16 && server.table().state == State.AIMING }
        assertEquals(20f, server.savedDuelScore)
        // From the client's side PLAYER2 is the server, so this waits for the client to see the
        // server holding the turn.
        until { client.currentPlayer == Player.PLAYER2 }
        // The client has pocketed seven: they leave both tables, then its pocket.
        Gdx.app.postRunnable {
            (1..7).forEach { server.engine.takeBallFromTable(it) }
            // Pushes the server's reduced ball set to the client, whose table must drop to 16 − 7
            // = 9 balls.
            server.sendBallsState()
        }
        until { client.table().balls.count() == 9 }
        // The seven pocketed balls are credited only on the client, to its own player 1.
        Gdx.app.postRunnable { (1..7).forEach { client.putBallInPocket(Player.PLAYER1, it) } }
        // The test expects this server shot to end the game, with both screens showing a game over
        // dialog that names C as the winner.
        server.shoot(-8f, -4f, -90f, 0.5f)
        until { serverScreen.shown(UiElement.DIALOG_GAME_OVER) && clientScreen.shown(UiElement.DIALOG_GAME_OVER) }
        for (screen in listOf(serverScreen, clientScreen)) {
            // The dialog's data is an array whose first entry is the winner line. Each side calls
            // itself player 1, yet both must show the same text.
            val over = screen.dialogs.first { it.first == UiElement.DIALOG_GAME_OVER }.second as Array<*>
            assertEquals("C is winner!", over[0])
        }
    }

    @Test
    fun quittingAndADroppedChannelShowTheirDialogs() {
        connect(GameSetup("S", "C", 60, false, true, false, false, false, false))
        until { client.table().balls.count() == 16 }
        // Disposing the client is a quit. The server must show that the opponent left, and the
        // client must not show disconnected.
        Gdx.app.postRunnable { client.dispose() }
        until { serverScreen.shown(UiElement.DIALOG_OPPONENT_LEFT_GAME) }
        assertTrue(!clientScreen.shown(UiElement.DIALOG_DISCONNECTED))
        // A second connect makes new channels and games on the harness that is already open.
        connect(GameSetup("S", "C", 60, false, true, false, false, false, false))
        until { client.table().balls.count() == 16 }
        // Closing the client's connector without quitting drops the link, and both sides must show
        // the disconnected dialog.
        client.connector.close()
        until { serverScreen.shown(UiElement.DIALOG_DISCONNECTED) && clientScreen.shown(UiElement.DIALOG_DISCONNECTED) }
    }
}
