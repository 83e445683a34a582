/*
 * Drives two Robolectric activities through the online flow against a GameServer on port 1080,
 * which is started before each test and stopped after it. online() builds a device showing
 * InternetFragment, and quickPlay() waits for the server's banner and an enabled Quick Play button
 * before entering the games list. The network runs on real threads while the main looper is
 * paused, so every wait goes through until(), which sleeps and advances the looper in 16 ms slices
 * and fails after 20 seconds. Views are always looked up in the last fragment added, so a check
 * only sees the screen currently on top.
 */
package app.games.list

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.audio.PyramidMode
import app.game.ui.GameEvent
import app.game.ui.GameFragment
import app.games.list.tls.WebSocketConnector
import app.net.session.MessageChannel
import com.badlogic.gdx.backends.android.AndroidFragmentApplication
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.brivirex.billiards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.GameServer
import java.time.Duration
import kotlin.concurrent.thread

/**
 * The online screens against the stand-in server on loopback (the hosts file of the test run points
 * gs1.game-server.example at 127.0.0.1): two devices, each an activity showing InternetFragment.
 */
@RunWith(RobolectricTestRunner::class)
class OnlineClientTest {
    /**
     * libGDX's AndroidFragmentApplication expects its activity to implement Callbacks; exit() does
     * nothing, so ending a game leaves the activity in place.
     */
    class Host : FragmentActivity(), AndroidFragmentApplication.Callbacks {
        override fun exit() {}
    }

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server on
     * the same port.
     */
    private val server = GameServer(1080)

    @Before
    fun startServer() {
        server.start()
        // Blocks until the server signals that it has started, so the first device's connection
        // does not race its startup.
        server.started.await()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * setup() brings the activity to resumed. commit() is asynchronous, so InternetFragment
     * appears only once the looper runs, which is why quickPlay first waits for it to be on top.
     * addToBackStack lets Back pop the fragment instead of finishing the activity.
     */
    private fun online(): FragmentActivity = Robolectric.buildActivity(Host::class.java).setup().get().also {
        it.setTheme(R.style.AppTheme)
        it.supportFragmentManager.beginTransaction().addToBackStack(null)
            .replace(android.R.id.content, InternetFragment()).commit()
    }

    /**
     * Advances real time and looper time together. Each step sleeps so that server and socket
     * threads can progress, then runs the main-looper tasks due in that span. For ms = 200 the
     * loop takes 13 steps (0, 16, ..., 192).
     */
    private fun pass(ms: Long) {
        for (t in 0 until ms step 16) {
            Thread.sleep(16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    /**
     * The deadline is checked only while done() is false, so a condition that turns true late
     * still passes. After success, 200 ms more let work posted by the change run before the caller
     * reads views.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("never: $what", System.currentTimeMillis() < end)
            pass(16)
        }
        pass(200)
    }

    /**
     * Null until the first fragment transaction has run.
     */
    private fun FragmentActivity.top(): Fragment? = supportFragmentManager.fragments.lastOrNull()
    /**
     * Searches only the top fragment, so an id used on several screens, such as buttonBack or
     * textViewPassword, resolves to the one on screen. requireView fails if that fragment has no
     * view yet.
     */
    private fun FragmentActivity.view(id: Int): View = top()!!.requireView().findViewById(id)
    private fun FragmentActivity.text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Asserts the view is visible and enabled first, so a click on a hidden or disabled button
     * fails the test instead of doing nothing.
     */
    private fun FragmentActivity.click(id: Int) = view(id).also { assertTrue(it.isShown && it.isEnabled) }.performClick()

    /**
     * With non-null text, fills the password field of the latest AlertDialog before pressing its
     * positive button; null just confirms a message or question dialog.
     */
    private fun answerDialog(text: String?) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        text?.let { dialog.findViewById<TextView>(R.id.textInputPassword)!!.text = it }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass(200)
    }

    /** Ends a game as its screen does; a frame on a stand-in GL thread lets libGDX's destroy finish. */
    private fun endGame(game: GameFragment, event: GameEvent) {
        val graphics = game.graphics as AndroidGraphics
        // The loop ends only when sleep throws InterruptedException. Being a daemon, the thread
        // cannot keep the JVM alive if that never happens.
        val gl = thread(isDaemon = true) {
            try {
                while (true) graphics.onDrawFrame(null).also { Thread.sleep(5) }
            } catch (e: InterruptedException) {
            }
        }
        // Reports the end through the same callback the screen uses, passing the fragment's own
        // player.
        game.exitCallbacks.onEvent(event, game.player)
        // Interrupting after onEvent returns stops the drawing loop at its next sleep.
        gl.interrupt()
    }

    private fun quickPlay(device: FragmentActivity) {
        until("quick play enabled") { device.top() is InternetFragment && device.view(R.id.buttonQuickPlay).isEnabled }
        assertEquals(GameServer.BANNER, device.text(R.id.textViewBanner))
        // An empty status together with the server's banner shows that the connection finished
        // without an error text.
        assertEquals("", device.text(R.id.textViewStatus))
        device.click(R.id.buttonQuickPlay)
        // An enabled New Game button marks the lobby as ready for the next step.
        until("lobby") { device.top() is InternetGamesListFragment && device.view(R.id.buttonNewGame).isEnabled }
    }

    @Test
    fun passwordGameIsJoinedAcceptedStartedAndBothReturnToTheLobby() {
        val host = online()
        quickPlay(host)
        host.click(R.id.buttonNewGame)
        until("room") { host.top() is GameRoomFragment }
        host.click(R.id.buttonSetPassword)
        // The password is typed with surrounding spaces; the room shows it trimmed to "pw".
        answerDialog(" pw ")
        assertEquals("Pass: pw", host.text(R.id.textViewPassword))
        host.click(R.id.buttonCreate)
        // The waiting indicator appears once the server has accepted the new game.
        until("created") { host.view(R.id.waitingClientIndicator).isShown }

        val guest = online()
        quickPlay(guest)
        // The server's count includes both connected devices.
        assertEquals("online: 2", guest.text(R.id.textViewPlayersStatistics))
        val list = guest.view(R.id.recyclerViewGamesList) as RecyclerView
        until("game listed") { list.childCount == 1 }
        // The row's password label marks the game as protected.
        assertEquals("password", (list.getChildAt(0).findViewById<TextView>(R.id.textViewPassword)).text)
        list.getChildAt(0).performClick()
        // A wrong password comes first. The server refuses with a toast, and the guest stays in
        // the list, so the same row can be clicked again.
        answerDialog("px")
        until("refused") { ShadowToast.getTextOfLatestToast() == "wrong password" }
        list.getChildAt(0).performClick()
        answerDialog("pw")
        until("guest's room") { guest.top() is InternetGameRoomClientFragment }
        // The host's Accept button appears only once the guest has joined the room.
        until("host sees the guest") { host.view(R.id.buttonAccept).isShown }

        host.click(R.id.buttonAccept)
        until("guest sees the host's accept") { guest.view(R.id.imageViewPlayer1Accepted).isShown }
        // The game opens only after both sides have accepted, host first.
        guest.click(R.id.buttonAccept)
        until("both games open") { host.top() is GameFragment && guest.top() is GameFragment }
        val games = listOf(host, guest).map { it.top() as GameFragment }
        // The host plays the channel's SERVER role and the guest the CLIENT role.
        assertEquals(listOf(MessageChannel.Role.SERVER, MessageChannel.Role.CLIENT), games.map { it.player.getRole() })
        games.forEach { assertEquals(PyramidMode.NETWORK_PYRAMID, it.gameType) }

        // The game ends: each is back in a lobby on the same socket, and Back leaves it.
        val sockets = games.map { it.player as WebSocketConnector }
        // The host reports a win and the guest reports that its opponent left; both go back to the
        // lobby.
        endGame(games[0], GameEvent.GAME_OVER_WITH_WINNER)
        endGame(games[1], GameEvent.OPPONENT_LEFT_GAME)
        listOf(host, guest).forEachIndexed { i, device ->
            until("lobby again") { device.top() is InternetGamesListFragment && device.text(R.id.textViewPlayersStatistics) == "online: 2" }
            // Checked by identity: the lobby session still uses the connector that carried the
            // game, so ending a game does not reconnect.
            assertSame(sockets[i], (device.top() as InternetGamesListFragment).session!!.connector)
        }
        host.click(R.id.buttonBack)
        // Back from the lobby asks for confirmation, and the positive answer leads back to the
        // Internet screen.
        answerDialog(null)
        until("Internet screen") { host.top() is InternetFragment }
    }

    @Test
    fun rejectedAndCancelledGuestsSeeTheirOwnDialogs() {
        val host = online()
        quickPlay(host)
        host.click(R.id.buttonNewGame)
        until("room") { host.top() is GameRoomFragment }
        // No password is set here, so the guest's click below joins without a dialog.
        host.click(R.id.buttonCreate)
        until("created") { host.view(R.id.waitingClientIndicator).isShown }
        val guest = online()
        quickPlay(guest)
        val list = guest.view(R.id.recyclerViewGamesList) as RecyclerView
        // Evaluated at each poll, so it always reads the body text of whichever dialog is latest
        // at that moment.
        val message = { (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text }

        until("game listed") { list.childCount == 1 }
        list.getChildAt(0).performClick()
        until("host sees the guest") { host.view(R.id.buttonReject).isShown }
        host.click(R.id.buttonReject)
        // The isShowing check keeps an earlier, dismissed dialog from satisfying the wait.
        until("rejected") { ShadowDialog.getLatestDialog()?.isShowing == true && message() == "You are rejected by the server" }
        answerDialog(null)
        // After a rejection the host's game stays open and waits for the next guest.
        until("host waits again") { host.view(R.id.waitingClientIndicator).isShown }

        until("guest's lobby") { guest.top() is InternetGamesListFragment }
        // Clicks the RecyclerView found earlier, which relies on the guest returning to that same
        // lobby view.
        list.getChildAt(0).performClick()
        until("host sees the guest") { host.view(R.id.buttonReject).isShown }
        host.click(R.id.buttonBack)
        // The host leaves the room and confirms; the guest who was waiting in it gets the
        // cancellation dialog.
        answerDialog(null)
        until("cancelled") { ShadowDialog.getLatestDialog()?.isShowing == true && message() == "The game has been cancelled" }
        until("host's lobby") { host.top() is InternetGamesListFragment && host.view(R.id.buttonNewGame).isEnabled }
    }

    @Test
    fun lostConnectionShowsItsDialogAndTheInternetScreenRetries() {
        val device = online()
        quickPlay(device)
        // Stopping the server drops the device's open socket.
        server.stop()
        until("lost") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Connection lost", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text)
        answerDialog(null)
        until("Internet screen") { device.top() is InternetFragment }
        // After the dialog the Internet screen reconnects on its own: it shows "connecting..."
        // first, then "no connection" because the server stays down.
        until("retrying") { device.text(R.id.textViewStatus) == "connecting..." }
        until("no connection") { device.text(R.id.textViewStatus) == "no connection" }
    }
}
