/*
 * Opens MainActivity and walks from the menu to the Wi-Fi Direct screen through StartRunner.act. A
 * LanConnector over loopback plays the other device while the WifiDirectRadio shadow reports
 * peers, invitations and formed groups. The tests cover the location permission dialog, checks
 * that retry until Wi-Fi and location are on, the device name and peer list, the client path up to
 * the setup exchange and cancel, a refused connect, and the group owner path through accept to the
 * GameFragment. waitUntil idles the main looper and sleeps because the socket work runs on IO
 * threads. After every test the activity is destroyed and the peer closed.
 */
package app.network.wifi

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.audio.PyramidMode
import app.game.ui.GameFragment
import app.net.session.MessageChannel
import app.menu.PlayFragment
import com.brivirex.billiards.android.MainActivity
import com.brivirex.billiards.android.StartRunner.act
import androidx.appcompat.widget.AppCompatSpinner
import app.net.message.RawMessage
import app.net.protocol.GameCommand
import app.network.lan.LanConnector
import com.brivirex.billiards.R
import com.brivirex.billiards.core.network.GameSetup
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import radio.WifiDirectRadio

/** Wi-Fi Direct screen on Robolectric's radio shadows; the test plays the peer device. */
@RunWith(RobolectricTestRunner::class)
class WifiFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: WifiFragment
    /**
     * The other device; closing it after each test releases its socket.
     */
    private val peer = LanConnector()

    @Before
    fun radio() {
        // Every test runs on a device that reports the Wi-Fi Direct feature.
        shadowOf(app.packageManager).addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_WIFI_DIRECT })
    }

    @After
    fun close() {
        // Destroying the activity ends the screen's work before the next test starts.
        controller.pause().stop().destroy()
        peer.close()
    }

    private fun open(granted: Boolean = true) {
        // Without the grant, opening the screen requests ACCESS_FINE_LOCATION, which the first
        // test then answers.
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // act clicks and then lets SETTLE ms pass, so the Wi-Fi screen is in place by the fragment
        // lookup below.
        act(controller.get(), "click:buttonPlay")
        act(controller.get(), "click:buttonWiFi")
        fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as WifiFragment
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Runs at most 1000 rounds, each 20 ms of looper time plus a 20 ms sleep, and checks the
        // condition after each idle.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    /**
     * Throws on a missing view rather than returning null.
     */
    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()

    @Test
    fun deniedPermissionShowsTheDialogAGrantedOneProceedsAndBackReturnsToPlay() {
        open(granted = false)
        // Opening without the grant requests exactly one permission.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.single())
        assertEquals("permissions needed", text(R.id.textViewDeviceInfo))

        act(controller.get(), "permission:deny")
        val dialog = fragment.dialog!!
        assertTrue(dialog.isShowing)
        assertEquals("Permission Needed", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // Cleared so that nextStartedActivity below is the one started by the dialog's positive
        // button.
        shadowOf(controller.get()).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens this app's details in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)

        // Granting afterwards lets the screen go on to discovery without being reopened.
        act(controller.get(), "permission:grant")
        assertTrue(view<View>(R.id.buttonClientConnect).isEnabled)
        assertEquals("discovering Wi-Fi Direct peers...", text(R.id.textViewStatus))
        act(controller.get(), "click:buttonBack")
        assertTrue(controller.get().supportFragmentManager.findFragmentById(android.R.id.content) is PlayFragment)
    }

    @Test
    fun failedChecksShowTheReasonAndRetryUntilMet() {
        val wifi = app.getSystemService(WifiManager::class.java)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both are off before opening, so the first reason shown is Wi-Fi. Turning each on without
        // any user action brings the next reason, then an enabled connect button, so the screen
        // re-checks on its own.
        wifi.setWifiEnabled(false)
        location.setLocationEnabled(false)
        open()
        assertEquals("Wi-Fi is disabled", text(R.id.textViewDeviceInfo))
        wifi.setWifiEnabled(true)
        waitUntil { text(R.id.textViewDeviceInfo) == "location service is disabled" }
        location.setLocationEnabled(true)
        waitUntil { view<View>(R.id.buttonClientConnect).isEnabled }
    }

    @Test
    fun showsTheOwnDeviceNameAndTheDiscoveredPeers() {
        // Set before opening so the screen can show this name as the device info.
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Table phone")
        open()
        WifiDirectRadio.addPeer(app, "Other phone", "02:00:00:00:00:01")
        // The added peer appears as the only entry in the spinner.
        waitUntil { view<AppCompatSpinner>(R.id.spinnerAvailablePeers).count == 1 }
        assertEquals("Other phone", view<AppCompatSpinner>(R.id.spinnerAvailablePeers).selectedItem.toString())
        waitUntil { text(R.id.textViewDeviceInfo) == "Table phone" }
    }

    private fun setup(name: String) = RawMessage(GameCommand.P2P_GAME_SETUP, GameSetup(playerName1 = name).toJson().toByteArray())

    @Test
    fun connectRequestAndClientSideOfTheFormedGroupReachTheSetupExchange() = runBlocking {
        open()
        WifiDirectRadio.addPeer(app, "Owner phone", "02:00:00:00:00:01")
        waitUntil { view<AppCompatSpinner>(R.id.spinnerAvailablePeers).count == 1 }
        // The peer is the group owner: it listens before this device's poll finds it.
        val serving = async(Dispatchers.IO) { peer.apply { isServer = true }.lanServer() }
        // Connecting invites the selected peer, and the status changes at once.
        view<View>(R.id.buttonClientConnect).performClick()
        assertEquals("connecting...", text(R.id.textViewStatus))
        // The radio received the invitation for the added peer.
        waitUntil { WifiDirectRadio.invitedPeer() == "02:00:00:00:00:01" }

        // Forms a group where this device is a client and the owner is at loopback, so the screen
        // connects to the peer's server.
        WifiDirectRadio.formGroup(app, false, "127.0.0.1")
        // The peer's server accepted the screen's connection.
        waitUntil { serving.isCompleted }
        // The screen sends its setup first, and the peer then answers with its own.
        val got = async(Dispatchers.IO) { peer.receiveMessage() }
        waitUntil { got.isCompleted }
        assertEquals(GameCommand.P2P_GAME_SETUP, got.await().command)
        peer.sendMessage(setup("Owner"))
        waitUntil { view<View>(R.id.layoutAcceptGame).visibility == View.VISIBLE }
        // The client side shows its role and the peer's name.
        assertTrue(text(R.id.textViewGameInfo).startsWith("YOU ARE CLIENT\n\nOPPONENT: Owner"))

        // Cancel closes the connection and the group, and the screen can connect again.
        view<View>(R.id.buttonClientCancel).performClick()
        // Cancel hides the accept layout at once; reconnecting takes longer.
        assertEquals(View.GONE, view<View>(R.id.layoutAcceptGame).visibility)
        waitUntil { view<View>(R.id.buttonClientConnect).isEnabled }
        // The peer's receive fails because the screen closed its end of the connection.
        assertTrue(runCatching { peer.receiveMessage() }.isFailure)
    }

    @Test
    fun refusedConnectShowsTheErrorAndStartsOver() {
        open()
        WifiDirectRadio.addPeer(app, "Busy phone", "02:00:00:00:00:01")
        waitUntil { view<AppCompatSpinner>(R.id.spinnerAvailablePeers).count == 1 }
        // Makes the next radio action fail with BUSY, so the connect request is refused.
        Shadow.extract<WifiDirectRadio>(app.getSystemService(WifiP2pManager::class.java)).setNextActionFailure(WifiP2pManager.BUSY)
        view<View>(R.id.buttonClientConnect).performClick()
        // BUSY is shown as this message, after which the screen starts over with connect enabled.
        waitUntil { text(R.id.textViewStatus) == "connection error [service is busy, try restart Wi-Fi]" }
        waitUntil { view<View>(R.id.buttonClientConnect).isEnabled }
    }

    @Test
    fun groupOwnerListensThenSetupsAcceptAndHandOffToTheNetworkGame() = runBlocking {
        open()
        // This device owns the group, so it listens and the peer connects to it.
        WifiDirectRadio.formGroup(app, true, "127.0.0.1")
        // runBlocking is nested here because the condition is not a suspending function.
        waitUntil { runBlocking { peer.isServerAvailable("127.0.0.1") } }
        peer.connectToLanServer("127.0.0.1")
        val got = async(Dispatchers.IO) { peer.receiveMessage() }
        waitUntil { got.isCompleted }
        assertEquals(GameCommand.P2P_GAME_SETUP, got.await().command)
        peer.sendMessage(setup("Client"))
        waitUntil { view<View>(R.id.layoutAcceptGame).visibility == View.VISIBLE }
        // The owner side shows the SERVER role.
        assertEquals("YOU ARE SERVER\n\nOPPONENT: Client", text(R.id.textViewGameInfo))

        // Accepting sends P2P_GAME_ACCEPTED to the peer, and the peer's own acceptance completes
        // the handoff.
        view<View>(R.id.buttonAccept).performClick()
        assertEquals("game accepted, waiting for opponent", text(R.id.textViewStatus))
        val accepted = async(Dispatchers.IO) { peer.receiveMessage() }
        waitUntil { accepted.isCompleted }
        assertEquals(GameCommand.P2P_GAME_ACCEPTED, accepted.await().command)
        peer.sendMessage(RawMessage(GameCommand.P2P_GAME_ACCEPTED, null))
        waitUntil { controller.get().supportFragmentManager.findFragmentById(android.R.id.content) is GameFragment }
        val game = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as GameFragment
        assertEquals(PyramidMode.NETWORK_PYRAMID, game.gameType)
        // The peer's name becomes player 2 of the handed-off setup.
        assertEquals("Client", game.gameSetup.playerName2)
        assertEquals(MessageChannel.Role.SERVER, game.player.getRole())
    }
}
