/*
 * Drives two LanFragment screens in one Robolectric process, each in its own host activity with
 * its own GameSettings. Both report the loopback Wi-Fi address, so hosting, searching and
 * connecting all go over 127.0.0.1. The first test runs the whole flow: the host creates a game,
 * the client searches and connects, and each side sees the other's setup. Both accept, each hands
 * off to a GameFragment with the merged setup, and the host's leaving reaches the client as
 * OPPONENT_QUIT. The second test checks that cancel and back free the listening port and that a
 * refused connect shows an error. idleUntil moves both the main looper and real time because
 * socket work runs on other threads.
 */
package app.network.lan

import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.badlogic.gdx.backends.android.AndroidFragmentApplication
import app.audio.GameSettings
import app.audio.PyramidMode
import app.game.ui.GameEvent
import app.game.ui.GameFragment
import app.net.protocol.GameCommand
import app.net.session.MessageChannel.Role
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import gl.RenderThread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** Two LAN screens (two devices) on loopback: host, search, connect, setups, accept, handoff, cancel, back. */
@RunWith(RobolectricTestRunner::class)
class LanFragmentTest {
    /**
     * The activity implements AndroidFragmentApplication.Callbacks, which the GameFragment created
     * by the handoff needs; exit does nothing.
     */
    class Host : AppCompatActivity(), AndroidFragmentApplication.Callbacks {
        override fun exit() {}
    }

    @Before
    fun wifiOnLoopback() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1"))
        })
    }

    private fun open(name: String, timeLimit: Int): LanFragment {
        // Clearing the singleton makes each open create fresh settings, so the two screens keep
        // their own names and time limits.
        GameSettings.instance = null // each device its own settings
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        return LanFragment().also {
            // Being on the back stack lets back in the second test pop the fragment, after which
            // isAdded turns false.
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, it)
                .addToBackStack(null).commit()
            idleUntil("screen") { it.view != null }
            // The time limits differ (30 for the host, 90 for the client) so the assertions can
            // see which one the merged setup keeps: the host's.
            it.preferences.setup = it.preferences.setup.copy(playerName1 = name, timeLimit = timeLimit)
        }
    }

    private fun idleUntil(what: String, done: () -> Boolean) {
        // Allows 60 s of wall time. Each round runs 10 ms of main looper clock and sleeps 10 ms so
        // the socket threads can progress.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * performClick returns false when no click listener ran, which fails the test.
     */
    private fun LanFragment.click(id: Int) = assertTrue(requireView().findViewById<View>(id).performClick())
    private fun LanFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun LanFragment.shown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    private fun LanFragment.address() = requireView().findViewById<TextInputLayout>(R.id.textInputIpAddress).editText!!
    /**
     * Null until the handoff replaces the LAN screen in android.R.id.content with a GameFragment.
     */
    private fun LanFragment.game() = parentFragmentManager.findFragmentById(android.R.id.content) as? GameFragment

    @Test
    fun hostAndSearchingClientAcceptAndHandOffMergedSetups() {
        val host = open("Host", 30)
        val client = open("Guest", 90)
        // Server mode is checked by default.
        assertEquals("IP: 127.0.0.1", host.text(R.id.textViewIpAddress))
        assertEquals(R.id.buttonServer, host.requireView().findViewById<MaterialButtonToggleGroup>(R.id.buttonGroupServerClient).checkedButtonId)
        client.click(R.id.buttonClient)
        assertTrue(client.shown(R.id.layoutClientContent) && !client.shown(R.id.layoutServerContent))

        host.click(R.id.buttonServerCreate)
        assertEquals("waiting for connection...", host.text(R.id.textViewStatus))
        client.click(R.id.buttonSearch)
        // The search is finished once an address has been filled in and the search button is
        // enabled again.
        idleUntil("search") { client.address().text.isNotEmpty() && client.requireView().findViewById<View>(R.id.buttonSearch).isEnabled }
        assertTrue(client.address().text.startsWith("127.0.0."))

        client.click(R.id.buttonClientConnect)
        idleUntil("setups") { host.shown(R.id.layoutAcceptGame) && client.shown(R.id.layoutAcceptGame) }
        assertEquals("OPPONENT: Guest", host.text(R.id.textViewGameInfo))
        // The client's info shows the host's setup, 30 seconds, not its own 90.
        assertTrue(client.text(R.id.textViewGameInfo).startsWith("OPPONENT: Host\n\nGAME SETUP:\nTime: 30 sec"))

        host.click(R.id.buttonAccept)
        // After one side accepts it only waits; the handoff needs both sides to accept.
        assertEquals("game accepted, waiting for opponent", host.text(R.id.textViewStatus))
        client.click(R.id.buttonAccept)
        idleUntil("handoff") { host.game() != null && client.game() != null }
        val hostGame = host.game()!!
        val clientGame = client.game()!!
        // On each side, playerName1 is that side's own name and the time limit is the host's 30.
        // The role matches who hosted.
        for ((game, me, peer, role) in listOf(
            listOf(hostGame, "Host", "Guest", Role.SERVER), listOf(clientGame, "Guest", "Host", Role.CLIENT))) {
            game as GameFragment
            assertEquals(PyramidMode.NETWORK_PYRAMID, game.gameType)
            assertEquals(listOf(me, peer, 30), game.gameSetup.run { listOf(playerName1, playerName2, timeLimit) })
            assertEquals(role, game.player.getRole())
        }

        // End game: the pop to the menu disposes the host's game on its GL thread, which tells the
        // peer it left; then the channel closes.
        RenderThread.start(hostGame)
        // The exit event pops back to the menu and clears the host's LAN connection. The host
        // game's disposal, run by the started render thread, tells the peer.
        hostGame.exitCallbacks.onEvent(GameEvent.PLAYER_LEFT_GAME, hostGame.player)
        assertEquals(null, host.connection.connection)
        // Skips any earlier messages, such as game state, until OPPONENT_QUIT arrives.
        runBlocking { while (clientGame.player.receiveMessage().command != GameCommand.OPPONENT_QUIT) continue }
        clientGame.player.close()
    }

    @Test
    fun cancelAndBackFreeThePortAndConnectErrorsShow() {
        val host = open("Host", 60)
        host.click(R.id.buttonServerCreate)
        host.click(R.id.buttonServerCancel)
        idleUntil("cancel") { host.requireView().findViewById<View>(R.id.buttonServerCreate).isEnabled }
        // Binding the port throws if the cancelled server still holds it. Closing it at once frees
        // the port for the next step.
        ServerSocket(21456).close()

        host.click(R.id.buttonServerCreate)
        host.click(R.id.buttonBack)
        // Back pops the LAN screen, and the port must again be free afterwards.
        idleUntil("back") { !host.isAdded }
        ServerSocket(21456).close()

        val client = open("Guest", 60)
        client.click(R.id.buttonClient)
        // No host is listening now, so this connect is refused.
        client.address().setText("127.0.0.1")
        client.click(R.id.buttonClientConnect)
        // The connect button coming back enabled marks the end of the failed attempt.
        idleUntil("error") { client.requireView().findViewById<View>(R.id.buttonClientConnect).isEnabled }
        assertTrue(client.text(R.id.textViewStatus), client.text(R.id.textViewStatus).startsWith("connection error"))
        // Cancel stays disabled because no attempt is running.
        assertFalse(client.requireView().findViewById<View>(R.id.buttonClientCancel).isEnabled)
    }
}
