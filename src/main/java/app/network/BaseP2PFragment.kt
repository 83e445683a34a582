package app.network

import android.content.Context
import android.net.wifi.WifiManager
import android.view.View
import androidx.fragment.app.Fragment
import app.audio.GameSettings
import app.audio.PyramidMode
import app.net.session.MessageChannel
import app.net.protocol.GameCommand
import app.net.message.Message
import app.net.message.RawMessage
import app.game.ui.GameFragment
import com.badlogic.gdx.backends.android.AndroidPreferences
import com.brivirex.billiards.core.network.GameSetup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedList

abstract class BaseP2PFragment : Fragment() {
  val logTag: String = javaClass.simpleName

  abstract val connection: MessageChannel

  lateinit var preferences: GameSettings
  lateinit var remoteGameSetup: GameSetup
  var wifiManager: WifiManager? = null

  private val fragmentViews: MutableMap<Int, View> = mutableMapOf()
  private var handedOff = false

  override fun onAttach(context: Context) {
    super.onAttach(context)
    preferences = GameSettings.getInstance(AndroidPreferences(context.getSharedPreferences("preferences", Context.MODE_PRIVATE)))
    wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
  }

  /**
   * Common code for host and client.
   * Exchange game parameters between host and client and start the network game.
   */
  suspend fun handleOpenedConnection() {
    withContext(Dispatchers.IO) {
      // Send our settings to remote party
      connection.sendMessage(
        RawMessage(
          GameCommand.P2P_GAME_SETUP,
          preferences.setup.toJson().toByteArray()
        )
      )

      // Await for corresponding command from the other side
      val message = awaitMessage(this@BaseP2PFragment, this, GameCommand.P2P_GAME_SETUP)

      // Only the first payload entry is read as the setup JSON.
      LinkedList<ByteArray>().apply { addAll(message.payload) }.firstOrNull()?.let {
        remoteGameSetup = GameSetup.fromJson(String(it))
      }
      // Reading the property fails here if the remote party sent no setup
      "remoteGameSetup:\n$remoteGameSetup"

      withContext(Dispatchers.Main) {
        onConnectionReady()
      }

      launch(Dispatchers.Main) {
        prepareConnection()

        withContext(Dispatchers.IO) {
          // By sending this command, we notify the remote party that we are ready to play.
          connection.sendMessage(RawMessage(GameCommand.P2P_GAME_ACCEPTED, null))
        }
      }.apply {
        // Waits for the remote P2P_GAME_ACCEPTED while the launched job prepares and sends ours,
        // so neither side blocks on the other. join() then makes sure our own accept has been sent
        // before handing off.
        awaitMessage(this@BaseP2PFragment, this@withContext, GameCommand.P2P_GAME_ACCEPTED)
        join()
      }

      withContext(Dispatchers.Main) {
        // From here the connection belongs to the game screen, so onDestroyView must no longer
        // close it.
        handedOff = true

        // The host keeps its own setup. The client adopts the host's setup but keeps its own name
        // as player 1. Both sides then take the remote player 1 name as player 2.
        val localGameSetup = when (connection.getRole()) {
          MessageChannel.Role.SERVER -> preferences.setup.copy()
          MessageChannel.Role.CLIENT -> remoteGameSetup.copy().apply {
            playerName1 = preferences.setup.playerName1
          }
        }.apply {
          playerName2 = remoteGameSetup.playerName1
        }

        parentFragmentManager.beginTransaction().apply {
          addToBackStack(null)
          replace(android.R.id.content,
                  GameFragment(
                          DisconnectHandler(this@BaseP2PFragment),
                          PyramidMode.NETWORK_PYRAMID,
                          localGameSetup,
                          connection))
        }.commit()
      }
    }
  }

  /**
   * Suspends until a message with the given [command] arrives.
   * Returns an empty message once [scope] is no longer active.
   */
  suspend fun awaitMessage(fragment: BaseP2PFragment, scope: CoroutineScope, command: GameCommand): Message {
    var message: Message
    // Messages with any other command are read and dropped, so anything arriving before the
    // expected command is lost.
    do {
      // Check for cancellation
      if (!scope.isActive) return Message()

      message = fragment.connection.receiveMessage()
    } while (message.command != command)

    return message
  }

  /**
   * After the connection with another device is established this callback will be called.
   * This callback should be used to update UI
   */
  open fun onConnectionReady() {

  }

  /**
   * Runs on the main dispatcher before the remote party is told that we are ready to play.
   */
  open suspend fun prepareConnection() {

  }

  /** The view with [id], looked up once per view lifetime (the Java listeners' way in). */
  fun findCachedViewById(id: Int): View =
    fragmentViews.getOrPut(id) { requireView().findViewById(id) }

  open fun clearViews() {
    fragmentViews.clear()
  }

  override fun onDestroyView() {
    // Closes the connection only if it was never passed to the game screen.
    if (!handedOff) {
      connection.close()
    }

    super.onDestroyView()
    clearViews()
  }

  companion object {
    /** [awaitMessage] in the static form WaitForMessageReceivedContinuation resumes. */
    @JvmStatic
    suspend fun waitForMessageReceived(fragment: BaseP2PFragment, scope: CoroutineScope, command: GameCommand): Message =
      fragment.awaitMessage(fragment, scope, command)
  }
}
