/*
 * Shows the online entry screen, keeps a connection to the game server alive and moves to the game
 * list once quick play succeeds. Two collectors started in onViewCreated drive everything:
 * connection flags from the client become ConnectionState changes through setConnectionState, and
 * server messages update the banner, player count and status text or answer timestamp challenges.
 * setConnectionState updates the views and records the new state, which the message handlers read
 * to decide whether a status reply may enable quick play. The client is closed when the view goes
 * away unless it was handed to the games list.
 */
package app.games.list

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import app.audio.GameSettings
import app.games.list.tls.InternetClient
import app.net.message.Message
import app.net.message.TimestampSynchronizeMessage
import app.net.protocol.GameCommand
import app.net.protocol.ResultCode
import com.badlogic.gdx.backends.android.AndroidPreferences
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButton
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class InternetFragment : Fragment() {

    companion object {
        /** The back stack entry that opens the lobby; leaving the lobby pops it. */
        const val LOBBY = "lobby"
    }

    /**
     * States normally advance DISCONNECTED, CONNECTING, CONNECTED, SERVER_OK,
     * QUICK_PLAY_REQUESTED; a refused quick play falls back to SERVER_OK and a lost connection to
     * DISCONNECTED.
     */
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        SERVER_OK,
        QUICK_PLAY_REQUESTED
    }

    private val logTag = this::class.java.simpleName
    /**
     * One client per fragment instance; on a successful quick play it becomes the session of
     * InternetGamesListFragment, so in that case it must outlive this view.
     */
    private val internetClient = InternetClient()
    private val exceptionHandler = CoroutineErrorHandler(this)
    private var connectionState = ConnectionState.DISCONNECTED
    /**
     * Set once the client has been handed to the next screen so onDestroyView leaves it open;
     * reset in onViewCreated whenever the view is built again.
     */
    private var navigatedAway = false
    /**
     * The periodic SERVER_STATUS poll, cancelled when the connection drops.
     */
    private var statusJob: Job? = null
    /**
     * Status of the last message other than a timestamp challenge, shown by showErrorStatus.
     */
    private var errorCode = ResultCode.OK

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_internet, container, false)
    }

    /**
     * Applies the view changes for a state and then stores it; every branch except CONNECTED calls
     * requireView, so it must only run while the view exists.
     */
    fun setConnectionState(state: ConnectionState) {
        when (state) {
            ConnectionState.DISCONNECTED -> {
                statusJob?.cancel()
                requireView().findViewById<MaterialButton>(R.id.buttonQuickPlay).isEnabled = false
                requireView().findViewById<AppCompatTextView>(R.id.textViewStatistics).text = ""
                requireView().findViewById<AppCompatTextView>(R.id.textViewBanner).text = ""
                requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text = "no connection"
                // Retries after two seconds on the view lifecycle scope, so the retry is dropped
                // if the view is destroyed first; an exception from connect goes to
                // exceptionHandler, which only logs it.
                viewLifecycleOwner.lifecycleScope.launch(exceptionHandler) {
                    delay(2_000L)
                    setConnectionState(ConnectionState.CONNECTING)
                    internetClient.connect()
                }
            }

            ConnectionState.CONNECTING -> {
                requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text = "connecting..."
            }

            ConnectionState.CONNECTED -> {
                // Polls server status at once and then every 90 seconds; trySend does not suspend,
                // so when the outgoing channel cannot take the message the request is dropped
                // instead of blocking the loop.
                statusJob = viewLifecycleOwner.lifecycleScope.launch(exceptionHandler) {
                    while (isActive) {
                        internetClient.outgoing.trySend(Message(GameCommand.SERVER_STATUS))
                        delay(90_000L)
                    }
                }
            }

            ConnectionState.SERVER_OK -> {
                requireView().findViewById<MaterialButton>(R.id.buttonQuickPlay).isEnabled = true
            }

            ConnectionState.QUICK_PLAY_REQUESTED -> {
                requireView().findViewById<MaterialButton>(R.id.buttonQuickPlay).isEnabled = false
                requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text = "login..."
                internetClient.outgoing.trySend(Message(GameCommand.QUICK_PLAY))
            }
        }
        // Stored after the branch runs, so code inside a branch still sees the previous state.
        connectionState = state
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        GameSettings.initialize(AndroidPreferences(context.getSharedPreferences("preferences", Context.MODE_PRIVATE)))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navigatedAway = false
        requireView().findViewById<MaterialButton>(R.id.buttonBack).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                navigateBack()
            }
        }
        requireView().findViewById<MaterialButton>(R.id.buttonQuickPlay).setOnClickListener(QuickPlayClickListener(this))
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emitted connection flag is mapped to CONNECTED or DISCONNECTED and applied.
            internetClient.connectionStateFlow.collect { connected ->
                val state = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
                setConnectionState(state)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            internetClient.messagesFlow.collect { message ->
                val command = message.command
                // Timestamp challenges are skipped here so they never overwrite the status of the
                // last real reply.
                if (command != GameCommand.TIMESTAMP_SYNCHRONIZE) {
                    errorCode = message.status
                }
                when (command) {
                    GameCommand.SERVER_STATUS -> {
                        val status = message.status
                        val payload = message.payload
                        // Payload element 0 is the banner text and element 1 the online count as a
                        // decimal UTF-8 string; toInt throws NumberFormatException on anything
                        // else.
                        requireView().findViewById<AppCompatTextView>(R.id.textViewBanner).text = payload[0].toString(Charsets.UTF_8)
                        val text = "online: ${payload[1].toString(Charsets.UTF_8).toInt()}"
                        requireView().findViewById<AppCompatTextView>(R.id.textViewStatistics).text = text
                        // Only a status reply arriving in CONNECTED can enable quick play; later
                        // polls in SERVER_OK or during quick play leave the status line and button
                        // alone.
                        if (connectionState == ConnectionState.CONNECTED) {
                            showErrorStatus()
                            if (status == ResultCode.OK) {
                                setConnectionState(ConnectionState.SERVER_OK)
                            }
                        }
                    }
                    GameCommand.TIMESTAMP_SYNCHRONIZE -> {
                        val payload = message.payload
                        // XOR the received value with a key built from the alphabet and send it back
                        val alphabet = ('a'..'z').joinToString("")
                        // The index walk starts at 3 and adds 5 modulo 26: 3, 8, 13, 18, 23, then
                        // 28 % 26 = 2; since 5 and 26 share no factor, all 26 letters are visited
                        // exactly once.
                        val step = 5
                        val key = ArrayList<Int>(alphabet.length)
                        var index = 3
                        repeat(alphabet.length) {
                            key.add(index)
                            index = (index + step) % alphabet.length
                        }
                        // Element 1 of the payload holds the decimal value to transform.
                        var answer: Long = payload[1].toString(Charsets.UTF_8).toLong()
                        for ((keyIndex, keyValue) in key.map { key -> alphabet[key].code.toLong() }.withIndex()) {
                            // Each letter code is shifted left by 0, 7, 14 or 21 bits by key
                            // position modulo 4, so positions 0, 4, 8 and so on all use shift 0.
                            answer = answer xor (keyValue shl (keyIndex % 4) * 7)
                        }
                        val synchronizationMessage = TimestampSynchronizeMessage(answer)
                        internetClient.outgoing.trySend(synchronizationMessage)
                    }
                    GameCommand.QUICK_PLAY -> {
                        if (message.status == ResultCode.OK) {
                            navigatedAway = true
                            // The games list is pushed under LOBBY so popping it returns here;
                            // navigatedAway is set first so the view destruction caused by replace
                            // does not close the client now owned by the games list.
                            parentFragmentManager.commit {
                                addToBackStack(LOBBY)
                                replace(
                                    android.R.id.content,
                                    InternetGamesListFragment().apply { session = internetClient }
                                )
                            }
                        } else {
                            // On refusal the error is shown and returning to SERVER_OK re-enables
                            // the quick play button.
                            showErrorStatus()
                            setConnectionState(ConnectionState.SERVER_OK)
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        if (!navigatedAway) {
            internetClient.close(force = true)
        }
        super.onDestroyView()
    }

    /**
     * Waits 150 ms, then pops the back stack to return to the screen below this one.
     */
    suspend fun navigateBack() {
        delay(150L)
        parentFragmentManager.popBackStack()
    }

    /**
     * Receives uncaught exceptions of the coroutines launched with it and logs them at verbose
     * level instead of letting them propagate.
     */
    private class CoroutineErrorHandler(private val owner: InternetFragment) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.v(owner.logTag, "job exception: $exception")
        }
    }

    /**
     * Shows the name and numeric code of the last recorded non-OK status, or clears the status
     * line when that status was OK.
     */
    private fun showErrorStatus() {
        if (errorCode != ResultCode.OK) {
            requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text = "error: ${errorCode.name} (${errorCode.code})"
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text = ""
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
