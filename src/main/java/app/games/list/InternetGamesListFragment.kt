/*
 * Runs the online lobby: it shows the open games a session reports, lets the player create or join
 * one, and routes each server reply to the room that is waiting for it. Messages from the
 * session's messagesFlow go through handleMessage in arrival order, which updates the adapter's
 * items and emits into two callback objects: hostModel for a game this device creates and
 * pendingModel for a game it asked to join. updateScreen locks or unlocks the new-game button, the
 * list items and the progress bar. The session must be set before onViewCreated, since both
 * collectors start there. When a game starts, its connection passes to the game screen and this
 * screen stops listening.
 */
package app.games.list

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.badlogic.gdx.backends.android.AndroidPreferences
import com.brivirex.billiards.R
import com.brivirex.billiards.core.network.GameSetup
import com.brivirex.billiards.core.network.PlayerInfo
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import app.game.ui.GameFragment
import app.games.list.tls.InternetClient
import app.net.message.Message
import app.net.model.PayloadCodec
import app.net.protocol.ResultCode
import app.net.protocol.GameCommand
import app.audio.PyramidMode
import app.audio.GameSettings
import app.util.UiUtilsKt
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow

class InternetGamesListFragment : Fragment() {

    private val tag = InternetGamesListFragment::class.java.simpleName
    /**
     * Views found by findView, keyed by id. onDestroyView clears it, because the cached views
     * belong to the old view hierarchy and a recreated view would otherwise keep the dead ones.
     */
    private val viewCache = mutableMapOf<Int, View>()
    private var settings: GameSettings? = null
    private var gamesAdapter: GamesListAdapter? = null
    private var playerInfo: PlayerInfo? = null
    private val codec = PayloadCodec()
    /**
     * Set from outside before the view is created. While it is null no message is sent or
     * collected. GAME_STARTED sets it to null after taking over its connector, which makes
     * onDestroyView's close call do nothing.
     */
    @JvmField var session: InternetClient?=null
    /**
     * Created in onViewCreated, then dismissed and set to null in onDestroyView, like the next two
     * dialogs.
     */
    @JvmField var cancelDialog: AlertDialog?=null
    @JvmField var lostConnectionDialog: AlertDialog?=null
    @JvmField var passwordDialog: AlertDialog?=null
    /**
     * Set only by the list click handler, just before the password dialog opens for a protected
     * game.
     */
    @JvmField var selectedGameId: String?=null

    /**
     * Only logs the exception. Only the coroutine that runs requestGamesList uses it.
     */
    private val exceptionHandler = CoroutineExceptionHandler { ctx, e ->
        Log.v(tag, "job exception: $e")
    }


    /**
     * Only GAMES_LIST enables the new-game button and the list items. The other three states lock
     * both and differ only in the progress bar.
     */
    enum class ScreenState {
        DISCONNECTED,
        GAMES_LIST_REQUESTED,
        GAMES_LIST,
        NEW_GAME_OR_JOINED
    }

    /**
     * rejectedFlow() returns rejectFlow, which ACCESS_DENIED uses.
     * cancelledFlow() returns cancelFlow, which GAME_CANCELLED and GAME_FINISHED use.
     * The joiner's Accept (acceptGame) sends Leave, as the host's Accept does; Back
     * (cancelJoin) withdraws the request with CancelJoin.
     */
    private val pendingModel = object: InternetGameRoomClientFragment.GameRoomClientCallbacks {
        // Set when the server answers this device's JOIN with OK. Cleared when that game is
        // cancelled, finished, rejected or its join withdrawn. Incoming game ids are compared with
        // it to pick the joiner's room.
        var pendingGameId: String? = null
        // These flows have no replay or buffer, so an emit while the room is not collecting finds
        // no subscriber and the value is dropped.
        val cancelFlow = MutableSharedFlow<Boolean>()
        val rejectFlow = MutableSharedFlow<Boolean>()
        val confirmFlow = MutableSharedFlow<Boolean>()

        override fun rejectedFlow() = rejectFlow
        override fun acceptanceFlow() = confirmFlow
        override fun cancelledFlow() = cancelFlow

        override fun cancelJoin() {
            // Does nothing when no join is pending. The result of trySend is not checked.
            pendingGameId?.run { session?.outgoing?.trySend(Message.CancelJoin(this)) }
        }

        override fun acceptGame() {
            pendingGameId?.run { session?.outgoing?.trySend(Message.Leave(this)) }
        }

    }

    /**
     * State of the game this device creates. createRequested is true from createRoom until cancel
     * or a failed answer. gameId is filled only when the server confirms the creation.
     */
    private val hostModel = object: GameRoomFragment.RoomController {
        var gameId: String? = null
        var opponentInfo: PlayerInfo? = null
        var createRequested = false


        val createdFlow = MutableSharedFlow<Boolean>() // false == cancelled or failed; true = game created
        val opponentFlow = MutableSharedFlow<PlayerInfo?>() // opponent info, null when the opponent left
        val confirmFlow = MutableSharedFlow<Boolean>() // true = game accepted

        override fun joinedPlayerFlow() = opponentFlow
        override fun player2AcceptedFlow() = confirmFlow
        override fun roomCreatedFlow() = createdFlow

        // Sends the same Leave message as the joiner's acceptGame, for the created game. It does
        // nothing before the game id is known.
        override fun acceptGame() {
            gameId?.run { session?.outgoing?.trySend(Message.Leave(this)) }
        }

        override fun rejectJoin() {
            gameId?.run { session?.outgoing?.trySend(Message.Reject(this)) }
        }

        // The flag is set before sending, so that the GAME_CREATED answer finds it true and
        // reports success through createdFlow.
        override fun createRoom(hostInfoJson: String, gameSetupJson: String, password: String) {
            createRequested = true
            session?.run {
                outgoing.trySend(Message.Create(clientId, hostInfoJson, gameSetupJson, password))
            }
        }
        // Without a pending request the list is unlocked at once. With one, the flag is cleared
        // first, so any later GAME_CANCELLED for the game takes the unlock branch. If the id has
        // not arrived yet, handleGameCreatedResponse sees the cleared flag and sends Cancel
        // itself.
        override fun cancel() {
            if (!createRequested) updateScreen(ScreenState.GAMES_LIST)
            createRequested = false
            gameId?.run { session?.outgoing?.trySend(Message.Cancel(this)) }
        }
    }

    /**
     * Needs the view: findView casts a missing view to a non-null type, which throws.
     */
    fun updateScreen(screenState: ScreenState) = when (screenState) {
        ScreenState.DISCONNECTED -> {
            findView<MaterialButton>(R.id.buttonNewGame).isEnabled = false
            gamesAdapter?.itemsEnabled = false
            findView<LinearProgressIndicator>(R.id.loadingIndicator).visibility = View.GONE
        }
        ScreenState.GAMES_LIST_REQUESTED -> {
            findView<MaterialButton>(R.id.buttonNewGame).isEnabled = false
            gamesAdapter?.itemsEnabled = false
            findView<LinearProgressIndicator>(R.id.loadingIndicator).visibility = View.VISIBLE
        }
        ScreenState.GAMES_LIST -> {
            findView<MaterialButton>(R.id.buttonNewGame).isEnabled = true
            gamesAdapter?.itemsEnabled = true
            findView<LinearProgressIndicator>(R.id.loadingIndicator).visibility = View.GONE
        }
        ScreenState.NEW_GAME_OR_JOINED -> {
            findView<MaterialButton>(R.id.buttonNewGame).isEnabled = false
            gamesAdapter?.itemsEnabled = false
            findView<LinearProgressIndicator>(R.id.loadingIndicator).visibility = View.GONE
        }
    }

    /**
     * The adapter calls this with the id of a tapped game. Unknown ids, games that already have a
     * second player and games with a join request under way are ignored. Both flags are checked
     * with a non-short-circuit or, which gives the same result.
     */
    inner class GameItemClickHandler : (String) -> Unit {
        override fun invoke(gameId: String) {
            val gameInfo = gamesAdapter?.items?.firstOrNull { it.gameId == gameId } ?: return
            if (gameInfo.joined or gameInfo.requesting) return
            when {
                // A password length above zero marks a protected game: the id is stored and the
                // password dialog is opened. An open game is joined at once with an empty
                // password.
                gameInfo.passwordLength > 0 -> {
                    selectedGameId = gameId
                    passwordDialog?.show()
                    // Puts the cursor after any text left from an earlier entry and focuses the
                    // field.
                    passwordDialog?.findViewById<TextInputEditText>(R.id.textInputPassword)?.run {
                        setSelection(length())
                        requestFocus()
                    }
                }
                else -> {
                    joinGame(gameId, "")
                }
            }
        }
    }

    inner class GameRoomOpener {
        /**
         * Waits 150 ms and then opens the room, only if playerInfo was built in onAttach.
         */
        suspend fun open() {
            delay(150)
            playerInfo?.run {
                // The room is added on top with a back stack entry, so going back returns to this
                // list. hostModel receives the room's callbacks.
                parentFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .add(android.R.id.content, GameRoomFragment().apply {
                        localPlayer = this@run
                        controller = hostModel
                    }).commit()
            }
        }
    }

    inner class MessageCollector {
        /**
         * Used as a method reference in onViewCreated. collect waits for each call, so messages
         * are handled one at a time and in order.
         */
        suspend fun collect(msg: Message) = handleMessage(msg)
    }

    inner class ConnectionStateCollector {
        /**
         * On true the screen locks while the list is requested, and a coroutine follows the
         * connection state from then on. On false the screen locks, and launchWhenStarted holds
         * the lost-connection dialog back until the fragment is started.
         */
        suspend fun collect(value: Boolean) = when (value) {
            true -> {
                updateScreen(ScreenState.GAMES_LIST_REQUESTED)
                session?.outgoing?.trySend(Message(GameCommand.GAMES_LIST))
                viewLifecycleOwner.lifecycleScope.launch(exceptionHandler) {
                    requestGamesList()
                }
            }
            false -> {
                updateScreen(ScreenState.DISCONNECTED)
                viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                    handleConnectionLost()
                }
            }
        }
    }

    /**
     * Sends the list request and then maps every connection state to a screen: true gives
     * GAMES_LIST, false gives DISCONNECTED. It runs until the view's lifecycle scope is cancelled.
     */
    private suspend fun requestGamesList() {
        session?.run {
            outgoing.trySend(Message(GameCommand.GAMES_LIST))
            connectionStateFlow.collect {
                updateScreen(when (it) {
                    true -> ScreenState.GAMES_LIST
                    false -> ScreenState.DISCONNECTED
                })
            }
        }
    }

    // The connection is already closed by the client; the dialog's OK leaves the lobby.
    private suspend fun handleConnectionLost() {
        lostConnectionDialog?.show()
    }

    /**
     * Dispatches on the command. The payload is a list of byte arrays, and each field is read with
     * String(bytes) as UTF-8 text. Commands it does not handle are ignored.
     */
    private suspend fun handleMessage(msg: Message) {
        val command = msg.command
        Log.d(tag, "handleMessage: $command (${msg.status})")

        when (command) {
            // The count is decimal text at payload index 1. Text that is not a number makes toInt
            // throw.
            GameCommand.ONLINE_COUNT -> findView<AppCompatTextView>(R.id.textViewPlayersStatistics).text = "online: ${
                String(msg.payload[1]).toInt()
            }"
            // args[0] holds the encoded games, args[1] their count as text and args[2] the ids of
            // games that already have a second player. The list is sorted by ascending timestamp,
            // so the oldest game comes first. Ids that match no game are skipped.
            GameCommand.GAMES_LIST -> msg.payload.let { args ->
                val games = LinkedList(codec.decodeGamesList(args[0], String(args[1]).toInt()).map {
                    GamesListAdapter.Item(
                        it.gameId,
                        it.timestamp,
                        PlayerInfo.fromJson(it.hostInfo),
                        GameSetup.fromJson(it.gameSetup),
                        it.passwordLength,
                        false,
                        false
                    )
                }.sortedBy { it.timestamp })
                // ids of the games that already have a second player
                codec.decodeIds(args[2]).forEach { id ->
                    games.firstOrNull { it.gameId == id }?.joined = true
                }
                // The whole item list is replaced and redrawn. Every item starts with both flags
                // false apart from the joined marks set above.
                updateScreen(ScreenState.GAMES_LIST)
                gamesAdapter?.run {
                    items = games
                    notifyDataSetChanged()
                }
            }
            // args holds the creator's client id, game id, host JSON, setup JSON and password
            // length. The game's own creator skips it, since hostModel tracks that game. The time
            // comes from the message, not from the payload.
            GameCommand.GAME_ADDED -> msg.payload.let { args ->
                if (String(args[0]) != session?.clientId) {
                    gamesAdapter?.addGame(
                        GamesListAdapter.Item(
                            String(args[1]),
                            msg.timestamp,
                            PlayerInfo.fromJson(String(args[2])),
                            GameSetup.fromJson(String(args[3])),
                            String(args[4]).toInt(),
                            false,
                            false
                        )
                    )
                }
            }
            GameCommand.GAME_CREATED -> handleGameCreatedResponse(msg)
            GameCommand.GAME_CANCELLED -> handleGameCancelled(msg)
            // Marks the game as joined and clears its requesting mark.
            GameCommand.GAME_JOINED -> gamesAdapter?.updateGame(String(msg.payload[0]), true, false)
            // A match with hostModel.gameId means an opponent asked to join this device's game.
            // Any other id is the server's answer to this device's own join request.
            GameCommand.JOIN -> msg.payload.let { args ->
                if (String(args[0]) == hostModel.gameId) {
                    // Kept so that GAME_STARTED can put the opponent's name into the setup.
                    hostModel.opponentInfo = PlayerInfo.fromJson(String(args[1]))
                    hostModel.opponentFlow.emit(hostModel.opponentInfo)
                } else {
                    val gameInfo = gamesAdapter?.items?.firstOrNull { it.gameId == String(args[0]) }
                    // On OK the room opens only if the game is still in the list and playerInfo
                    // exists. pendingGameId is set either way, so later messages for this id are
                    // still routed.
                    if (msg.status == ResultCode.OK) {
                        pendingModel.pendingGameId = String(args[0])
                        if (gameInfo != null) {
                            playerInfo?.let { info ->
                                parentFragmentManager.beginTransaction()
                                    .addToBackStack(null)
                                    .add(android.R.id.content, InternetGameRoomClientFragment().apply {
                                        player1 = gameInfo.hostInfo
                                        gameSetup = gameInfo.gameSetup
                                        player2 = info
                                        callbacks = pendingModel
                                    }).commit()
                            }
                        }
                    } else {
                        // ERROR shows no toast. Every other failure shows its text. The requesting
                        // mark is cleared unless the game was marked joined, which is left as it
                        // is.
                        if (msg.status != ResultCode.ERROR) showErrorCode(msg.status)
                        if (gameInfo?.joined != true) gamesAdapter?.updateGame(String(args[0]), false, false)
                        updateScreen(ScreenState.GAMES_LIST)
                    }
                }
            }
            // Both flags are cleared for the game in the list. The host's room then gets a null
            // opponent. A joiner whose pending game matches drops it and gets the list unlocked.
            GameCommand.JOIN_CANCELLED -> msg.payload.let { args ->
                gamesAdapter?.updateGame(String(args[0]), false, false)
                if (String(args[0]) == hostModel.gameId) {
                    hostModel.opponentInfo = null
                    hostModel.opponentFlow.emit(null)
                } else if (String(args[0]) == pendingModel.pendingGameId) {
                    pendingModel.pendingGameId = null
                    updateScreen(ScreenState.GAMES_LIST)
                }
            }
            GameCommand.ACCESS_DENIED -> handleGameRejected(msg)
            // Routed to the room whose id matches. Any other id is ignored.
            GameCommand.GAME_ACCEPTED -> msg.payload.let { args ->
                if (String(args[0]) == hostModel.gameId) {
                    hostModel.confirmFlow.emit(true)
                } else if (String(args[0]) == pendingModel.pendingGameId) {
                    pendingModel.confirmFlow.emit(true)
                }
            }
            GameCommand.GAME_STARTED -> msg.payload.let { args ->
                if (String(args[0]) != hostModel.gameId && String(args[0]) != pendingModel.pendingGameId) {
                    gamesAdapter?.removeGame(String(args[0]))
                    return
                }
                // Cancels the collectors, so this screen handles no further messages. The lines
                // below still run in this call.
                viewLifecycleOwner.lifecycleScope.cancel()
                // the game takes over the connection of this screen
                val connection = session?.connector ?: return
                session?.close(false)
                session = null
                connection.sendMessage(Message(GameCommand.GAMES_UNSUBSCRIBE))
                // Only the creator of a game has its id in hostModel.gameId, so a match there
                // means this device hosts.
                val isHost = String(args[0]) == hostModel.gameId
                val gameId = String(args[0])
                connection.isServer = isHost
                // The host copies its own saved setup and names the opponent, using "???" when
                // none is known. The joiner copies the host's setup from the list and swaps the
                // names, so the local player becomes playerName1 and the host playerName2. Copying
                // leaves the stored setups unchanged.
                val setup = if (isHost) {
                    settings?.setup?.copy()?.apply {
                        playerName2 = hostModel.opponentInfo?.name ?: "???"
                    }
                } else {
                    gamesAdapter?.items?.firstOrNull { it.gameId == gameId }?.gameSetup?.copy()?.apply {
                        playerInfo?.let { info ->
                            playerName2 = playerName1
                            playerName1 = info.name
                        }
                    }
                }
                // If there is no setup, for example because the game has already left the list, no
                // game screen opens, even though the session is already closed. The back stack entry
                // keeps this fragment in the manager for GameEventHandler when the game ends.
                if (setup != null) {
                    // The game replaces the lobby and is pushed with a back stack entry.
                    parentFragmentManager.beginTransaction()
                        .addToBackStack(null)
                        .replace(
                            android.R.id.content,
                            GameFragment(GameEventHandler(gameId, this), PyramidMode.NETWORK_PYRAMID, setup, connection)
                        ).commit()
                }
            }
            GameCommand.GAME_FINISHED -> handleGameFinished(msg)
            else -> { }
        }

    }

    /**
     * The game always leaves the list first. For the host, createRequested decides who unlocks the
     * screen, and gameId is cleared either way. A joiner whose pending game matches is told
     * through cancelFlow and gets the list unlocked.
     */
    private suspend fun handleGameCancelled(msg: Message) = msg.payload.let { args ->
        gamesAdapter?.removeGame(String(args[0]))
        // when runs only the first branch whose condition holds, so an id that matches
        // neither model only removes the list item.
        when {
            String(args[0]) == hostModel.gameId -> {
                // Once a game was requested, the room is told through createdFlow. Before that,
                // only the list needs unlocking.
                when (hostModel.createRequested) {
                    true -> {
                        // Reached when the game was still wanted. After cancel() has cleared the
                        // flag, the false branch unlocks instead.
                        requireContext().showToast("game auto cancelled by server")
                        hostModel.createdFlow.emit(false)
                    }
                    false -> updateScreen(ScreenState.GAMES_LIST)
                }
                hostModel.gameId = null
            }
            String(args[0]) == pendingModel.pendingGameId -> {
                pendingModel.pendingGameId = null
                pendingModel.cancelFlow.emit(true)
                updateScreen(ScreenState.GAMES_LIST)
            }
            else -> {}
        }
    }
    /**
     * args[1] is the new game id. On OK with the request still wanted, the room hears true. If
     * cancel() cleared the flag first, the fresh game is cancelled right away, and its
     * GAME_CANCELLED later unlocks the list.
     */
    private suspend fun handleGameCreatedResponse(msg: Message) = msg.payload.let { args ->
        msg.status.let { resultCode ->
            when (resultCode) {
                ResultCode.OK -> {
                    hostModel.gameId = String(args[1])
                    when (hostModel.createRequested) {
                        true -> hostModel.createdFlow.emit(true)
                        // the request was withdrawn before the answer came
                        false -> session?.outgoing?.trySend(Message.Cancel(String(args[1])))
                    }
                }
                else -> {
                    // On failure the error is shown, both host fields are reset and createdFlow
                    // gets false, whether or not a room is collecting it.
                    showErrorCode(resultCode)
                    // When a game was requested, the room is left to close itself through
                    // createdFlow(false). Otherwise the list is unlocked here.
                    when (hostModel.createRequested) {
                        true -> Unit
                        false -> updateScreen(ScreenState.GAMES_LIST)
                    }
                    hostModel.createRequested = false
                    hostModel.gameId = null
                    hostModel.createdFlow.emit(false)
                }
            }
        }
    }

    /**
     * Same routing as handleGameCancelled, but the game stays in the list and the toast text
     * differs.
     */
    private suspend fun handleGameFinished(msg: Message) = msg.payload.let { args ->
        when {
            String(args[0]) == hostModel.gameId -> {
                when (hostModel.createRequested) {
                    true -> {
                        requireContext().showToast("game cancelled")
                        hostModel.createdFlow.emit(false)
                    }
                    false -> updateScreen(ScreenState.GAMES_LIST)
                }
                hostModel.gameId = null
            }
            String(args[0]) == pendingModel.pendingGameId -> {
                pendingModel.pendingGameId = null
                pendingModel.cancelFlow.emit(true)
                updateScreen(ScreenState.GAMES_LIST)
            }
            else -> {}
        }
    }

    /**
     * Only the joiner's pending game is handled: it is dropped, its room hears rejectFlow and the
     * list unlocks. Other ids are ignored.
     */
    private suspend fun handleGameRejected(msg: Message) = msg.payload.let { args ->
        when {
            String(args[0]) == pendingModel.pendingGameId -> {
                pendingModel.pendingGameId = null
                pendingModel.rejectFlow.emit(true)
                updateScreen(ScreenState.GAMES_LIST)
            }
            else -> {}
        }
    }

    /**
     * Three codes have their own text. Any other code shows its name and numeric code.
     */
    private fun showErrorCode(resultCode: ResultCode) = requireContext().showToast(
        when (resultCode) {
            ResultCode.OVERLOADED -> "server is overloaded, try later"
            ResultCode.WRONG_PASSWORD -> "wrong password"
            ResultCode.ONE_GAME_ONLY -> "no more than one game"
            else -> "error: ${resultCode.name} (${resultCode.code})"
        }
    )

    /**
     * Uses the same guards as the click handler. It locks the screen and marks the game as
     * requesting before sending, so a second tap is ignored. No Join is sent if playerInfo is
     * missing, yet the screen stays locked. The server's JOIN answer or a JOIN_CANCELLED unlocks
     * it.
     */
    fun joinGame(gameId: String, password: String) {
        val gameInfo = gamesAdapter?.items?.firstOrNull { it.gameId == gameId } ?: return
        if (gameInfo.joined or gameInfo.requesting) return
        updateScreen(ScreenState.NEW_GAME_OR_JOINED)
        gamesAdapter?.updateGame(gameId, false, true)
        playerInfo?.let { info ->
            session?.outgoing?.trySend(Message.Join(gameId, info.toJson(), password))
        }
    }

    /**
     * The first lookup is cached. A view that is not found is not cached, and casting the missing
     * view to T throws.
     */
    private inline fun <reified T: View> findView(viewId: Int): T {
        @Suppress("UNCHECKED_CAST")
        return (viewCache[viewId] ?: view?.findViewById<View>(viewId)?.also { viewCache[viewId] = it }) as T
    }

    // Pops the lobbies and games above the Internet screen (InternetFragment names that entry).
    private fun leaveLobby() = parentFragmentManager.popBackStack(InternetFragment.LOBBY, FragmentManager.POP_BACK_STACK_INCLUSIVE)

    /**
     * Shows a long toast using this context.
     */
    private fun Context.showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Builds the settings, the adapter and the player description before any view exists. Each
     * device field falls back to an empty string when reading it throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        settings = GameSettings.getInstance(AndroidPreferences(context.getSharedPreferences("preferences", Context.MODE_PRIVATE)))
        gamesAdapter = GamesListAdapter(context, GameItemClickHandler()).also { it.itemsEnabled = true }
        playerInfo = PlayerInfo().also {
            it.name = settings?.setup?.playerName1 ?: ""
            it.country = UiUtilsKt.countryCode(requireContext())
            it.device = (try {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                try {
                    // The model is used alone when it already starts with the manufacturer name,
                    // otherwise both are joined. With manufacturer "Acme", model "Acme X1" gives
                    // "ACME X1" and model "X1" also gives "ACME X1", after uppercasing with
                    // Locale.US.
                    if (model.startsWith(manufacturer)) model else "$manufacturer $model"
                } catch (e: Exception) { model }
            } catch (e: Exception) { "" }).uppercase(Locale.US)
            it.os = try { Build.VERSION.RELEASE } catch (e: Exception) { "" }
            activity?.windowManager?.let { UiUtilsKt.getScreenSize(it) }?.let {
                // Screen size as "width;height", for example "1080;2340". It is left unset when
                // there is no activity.
                i -> it.screen = "${i.x};${i.y}"
            }
            // Built as "versionName-versionCode", for example "1.4-27", with "?" and 0 when lookup
            // fails. From API 28 the long code is cut to an Int.
            it.version = StringBuilder().apply {
                append(try {requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName} catch (e: Exception) { "?" }
                )
                append('-')
                append(
                 try {
                 requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).let { pi ->
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else pi.versionCode
                 }
               } catch (e: Exception) { 0 }
                )
            }.toString()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,): View? {
        return inflater.inflate(R.layout.fragment_internet_games_list, container, false)
    }

    /**
     * Closes a session that is still held, then dismisses the dialogs so that none outlives the
     * view's window. The cache is cleared last.
     */
    override fun onDestroyView() {
        session?.close(true)
        cancelDialog?.dismiss()
        cancelDialog = null
        lostConnectionDialog?.dismiss()
        lostConnectionDialog = null
        passwordDialog?.dismiss()
        passwordDialog = null
        super.onDestroyView()
        viewCache.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // OK pops the lobby through leaveLobby. Cancel only closes the dialog.
        cancelDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .setMessage("Are you sure?")
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(android.R.string.ok) { _, _ -> leaveLobby() }
            .create()

        // This dialog cannot be cancelled, so OK is the only way out, and it leaves the lobby.
        lostConnectionDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .setMessage("Connection lost")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> leaveLobby() }
            .create()

        // OK is handled by PasswordSubmitListener. Cancel only closes the dialog.
        passwordDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .setView(R.layout.dialog_input_password)
            .setPositiveButton(android.R.string.ok, PasswordSubmitListener(this))
            .setNegativeButton(android.R.string.cancel, null)
            .create().also {
                // Asks for the soft keyboard when the dialog's window is shown.
                it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }

        findView<MaterialButton>(R.id.buttonBack).setOnClickListener(ShowGameDialogListener(this))
        findView<MaterialButton>(R.id.buttonNewGame).setOnClickListener(NewGameClickListener(this))

        val gamesUi = findView<RecyclerView>(R.id.recyclerViewGamesList)
        gamesUi.adapter = gamesAdapter
        gamesUi.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // The screen stays locked until the connection flow reports a live connection. Without a
        // session, neither collector ever starts. Messages are collected first, so that the answer
        // to the list request sent on a live connection is not missed.
        updateScreen(ScreenState.DISCONNECTED)
        // session is read when each coroutine starts. A session assigned later is not picked up by
        // these collectors.
        viewLifecycleOwner.lifecycleScope.launch { session?.messagesFlow?.collect(MessageCollector()::collect) }
        viewLifecycleOwner.lifecycleScope.launch { session?.connectionStateFlow?.collect(ConnectionStateCollector()::collect) }
    }


}
