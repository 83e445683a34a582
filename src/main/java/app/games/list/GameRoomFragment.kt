/*
 * Shows the host's side of an online game room: the local player's setup and password, a create
 * button, and a slot for a second player who can be accepted or rejected. onViewCreated builds two
 * dialogs, gives each button a listener object holding this fragment, and starts three coroutines
 * that collect the controller's flows. Buttons and indicators for each stage are set by
 * updateUiForState, driven by those flows with RoomState values, while refreshSetupInfo redraws
 * the local side from settings. The controller must be assigned before onViewCreated runs, since a
 * null controller means no flow is collected for that view.
 */
package app.games.list

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import app.audio.GameSettings
import app.menu.SetupFragment
import app.util.UiUtilsKt.setCountryFlag
import com.badlogic.gdx.backends.android.AndroidPreferences
import com.brivirex.billiards.R
import com.brivirex.billiards.core.network.PlayerInfo
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.util.Locale

class GameRoomFragment : Fragment() {

    /**
     * Of these methods, this file itself calls only the three flow methods, collecting each for
     * the life of the view.
     */
    interface RoomController {
        fun acceptGame()
        fun createRoom(hostInfoJson: String, gameSetupJson: String, password: String)
        fun roomCreatedFlow(): Flow<Boolean>
        fun player2AcceptedFlow(): Flow<Boolean>
        fun joinedPlayerFlow(): Flow<PlayerInfo?>
        fun cancel()
        fun rejectJoin()
    }

    /**
     * States given to updateUiForState; INIT and CREATED also empty the second player's slot,
     * while JOINED fills it from joinedPlayer.
     */
    enum class RoomState {
        INIT,
        CREATE_REQUESTED,
        CREATED,
        JOINED
    }

    companion object {
        /**
         * Passed to setImageResource whenever the second player's flag is cleared.
         */
        const val DEFAULT_FLAG = 0
    }

    /**
     * Set in onAttach, before any view exists; refreshSetupInfo does nothing while it is null.
     */
    @JvmField var settings: GameSettings? = null
    /**
     * refreshSetupInfo writes the setup's first player name into this object and shows its
     * country, or "?" when it or its country is null.
     */
    @JvmField var localPlayer: PlayerInfo? = null
    /**
     * Read only in onViewCreated, so assigning it later starts no collectors for the current view.
     */
    @JvmField var controller: RoomController? = null
    /**
     * Built in onViewCreated and dismissed and cleared in onDestroyView, so it is non-null only
     * while a view exists.
     */
    @JvmField var confirmDialog: AlertDialog? = null
    @JvmField var passwordDialog: AlertDialog? = null
    val logTag: String = GameRoomFragment::class.java.simpleName
    /**
     * Shown by refreshSetupInfo as "Pass: " plus this text; a blank value, such as only spaces,
     * shows nothing.
     */
    @JvmField var password: String = ""
    /**
     * Last value from joinedPlayerFlow, read by the JOINED branch of updateUiForState.
     */
    var joinedPlayer: PlayerInfo? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // GameSettings.getInstance receives an AndroidPreferences wrapper around the private
        // "preferences" file.
        settings = GameSettings.getInstance(AndroidPreferences(context.getSharedPreferences(
                "preferences", Context.MODE_PRIVATE)))

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_internet_game_room, container, false)
    }

    override fun onDestroyView() {
        // Dismissing before super.onDestroyView keeps the dialog windows from outliving the view;
        // both are rebuilt in the next onViewCreated.
        passwordDialog?.dismiss()
        passwordDialog = null
        confirmDialog?.dismiss()
        confirmDialog = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        confirmDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle).apply {
            setMessage("Are you sure?")
            setNegativeButton(android.R.string.cancel, CancelListener.instance)
            setPositiveButton(android.R.string.ok, ConfirmLaunchListener(this@GameRoomFragment))
        }.create()
        val inputDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle).apply {
            setView(R.layout.dialog_input_password)
            setPositiveButton(android.R.string.ok, PasswordConfirmListener(this@GameRoomFragment))
            // A null listener makes cancel just close the dialog.
            setNegativeButton(android.R.string.cancel, null)
        }.create()
        // Asks for the soft keyboard to be shown whenever the password dialog's window takes
        // focus.
        inputDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        passwordDialog = inputDialog
        // Each button gets its own listener object holding this fragment, so the click handling
        // lives outside this class.
        view.findViewById<MaterialButton>(R.id.buttonBack).setOnClickListener(ShowDialogListener(this))
        view.findViewById<MaterialButton>(R.id.buttonGameSetup).setOnClickListener(GameSetupClickListener(this))
        view.findViewById<MaterialButton>(R.id.buttonSetPassword).setOnClickListener(PasswordFieldClickListener(this))
        view.findViewById<MaterialButton>(R.id.buttonCreate).setOnClickListener(CreateGameClickListener(this))
        view.findViewById<MaterialButton>(R.id.buttonReject).setOnClickListener(RejectClickListener(this))
        view.findViewById<MaterialButton>(R.id.buttonAccept).setOnClickListener(AcceptGameClickListener(this))
        // Every new view starts in INIT: create, password and setup buttons shown and enabled,
        // accept and reject hidden, both indicators and accept marks hidden, second player's slot
        // emptied.
        updateUiForState(RoomState.INIT)

        // Runs when a result under the key "SetupFragment" reaches this fragment; it redraws the
        // setup info and enables the setup button regardless of the current RoomState.
        setFragmentResultListener("SetupFragment") { _, _ ->
            refreshSetupInfo()
            requireView().findViewById<MaterialButton>(R.id.buttonGameSetup).isEnabled = true
        }
        // First draw of the setup info, since the result listener fires only after a later result
        // arrives.
        refreshSetupInfo()

        // Collection in the view lifecycle's scope is cancelled when the view is destroyed, so
        // requireView in these collectors always has a view.
        viewLifecycleOwner.lifecycleScope.launch {
            controller?.roomCreatedFlow()?.collect {
                // A false value returns the screen to INIT, bringing back the create buttons and
                // emptying the second player's slot.
                updateUiForState(if (it) RoomState.CREATED else RoomState.INIT)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            controller?.joinedPlayerFlow()?.collect {
                // Set before updateUiForState because the JOINED branch reads this field; a null
                // value goes to CREATED, which shows the waiting indicator and empties the slot.
                joinedPlayer = it
                updateUiForState(if (it == null) RoomState.CREATED else RoomState.JOINED)
                Log.d(logTag, "new value joinedPlayer: $joinedPlayer")
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            controller?.player2AcceptedFlow()?.collect {
                requireView().apply {
                    findViewById<AppCompatImageView>(R.id.imageViewPlayer2Accepted).apply {
                        isVisible = it
                    }
                    // The loading indicator shows once both players have accepted
                    val bothAccepted = findViewById<AppCompatImageView>(R.id.imageViewPlayer1Accepted).isVisible
                            && findViewById<AppCompatImageView>(R.id.imageViewPlayer2Accepted).isVisible
                    // Example: player 1's mark visible and it = true shows the indicator; a later
                    // false hides the mark and the indicator together.
                    findViewById<LinearProgressIndicator>(R.id.loadingIndicator).isVisible = bothAccepted
                }
            }
        }
    }

    /**
     * Redraws the local side from settings.setup and password, and also copies the setup's first
     * player name into localPlayer.
     */
    fun refreshSetupInfo() {
        // settings is set in onAttach. Without it, nothing is refreshed.
        val settings = settings ?: return
        localPlayer?.name = settings.setup.playerName1
        requireView().findViewById<AppCompatTextView>(R.id.textViewGameSetup).text = settings.setup.toString()
        requireView().findViewById<AppCompatTextView>(R.id.textViewPlayer1).text = settings.setup.playerName1
        // Locale.US keeps the upper-casing the same whatever the device locale; the "?" fallback
        // is also what setCountryFlag receives.
        val country = localPlayer?.country?.uppercase(Locale.US) ?: "?"
        requireView().findViewById<AppCompatTextView>(R.id.textViewPlayer1From).text = country
        setCountryFlag(
            requireView().findViewById(R.id.imageViewPlayer1FromFlag),
            requireContext(), country)
        val passwordText = if (password.isBlank()) {
            ""
        } else {
            "Pass: $password"
        }
        requireView().findViewById<AppCompatTextView>(R.id.textViewPassword).text = passwordText
    }

    /**
     * Changes only the views each state names, so anything left out keeps its last value; for
     * example CREATED hides create, accept and reject but leaves the password and setup buttons
     * enabled or disabled as the previous call left them.
     */
    fun updateUiForState(state: RoomState) {
        requireView().apply {
            when (state) {
                RoomState.INIT -> {
                    findViewById<MaterialButton>(R.id.buttonCreate).apply {
                        isVisible = true
                        isEnabled = true
                    }
                    findViewById<MaterialButton>(R.id.buttonSetPassword).apply {
                        isVisible = true
                        isEnabled = true
                    }
                    findViewById<MaterialButton>(R.id.buttonGameSetup).apply {
                        isVisible = true
                        isEnabled = true
                    }
                    findViewById<MaterialButton>(R.id.buttonReject).apply {
                        isVisible = false
                    }
                    findViewById<MaterialButton>(R.id.buttonAccept).apply {
                        isVisible = false
                    }
                    findViewById<LinearProgressIndicator>(R.id.loadingIndicator).isVisible = false
                    findViewById<LinearProgressIndicator>(R.id.waitingClientIndicator).isVisible = false
                }
                // The three setup buttons stay visible but disabled while the loading indicator
                // runs.
                RoomState.CREATE_REQUESTED -> {
                    findViewById<MaterialButton>(R.id.buttonCreate).apply {
                        isEnabled = false
                    }
                    findViewById<MaterialButton>(R.id.buttonSetPassword).apply {
                        isEnabled = false
                    }
                    findViewById<MaterialButton>(R.id.buttonGameSetup).apply {
                        isEnabled = false
                    }
                    findViewById<LinearProgressIndicator>(R.id.loadingIndicator).apply {
                        isVisible = true
                    }
                }
                // Swaps the loading indicator for the waiting indicator and hides the create,
                // accept and reject buttons.
                RoomState.CREATED -> {
                    findViewById<LinearProgressIndicator>(R.id.loadingIndicator).apply {
                        isVisible = false
                    }
                    findViewById<LinearProgressIndicator>(R.id.waitingClientIndicator).apply {
                        isVisible = true
                    }
                    findViewById<MaterialButton>(R.id.buttonCreate).apply {
                        isVisible = false
                    }
                    findViewById<MaterialButton>(R.id.buttonAccept).apply {
                        isVisible = false
                    }
                    findViewById<MaterialButton>(R.id.buttonReject).apply {
                        isVisible = false
                    }
                }
                // Both accept marks start hidden for a newly joined player, so the loading
                // indicator stays off until the accept collector sees both again.
                RoomState.JOINED -> {
                    findViewById<LinearProgressIndicator>(R.id.loadingIndicator).apply {
                        isVisible = false
                    }
                    findViewById<LinearProgressIndicator>(R.id.waitingClientIndicator).apply {
                        isVisible = false
                    }
                    findViewById<MaterialButton>(R.id.buttonAccept).apply {
                        isVisible = true
                        isEnabled = true
                    }
                    findViewById<MaterialButton>(R.id.buttonReject).apply {
                        isVisible = true
                        isEnabled = true
                    }
                    findViewById<AppCompatImageView>(R.id.imageViewPlayer1Accepted).isVisible = false
                    findViewById<AppCompatImageView>(R.id.imageViewPlayer2Accepted).isVisible = false
                    // If the client's country is null, the !! throws inside the try: the name is
                    // already shown, the country text and flag keep their previous values, and the
                    // exception is dropped.
                    joinedPlayer?.let { client ->
                        try {
                            findViewById<AppCompatTextView>(R.id.textViewPlayer2).apply {
                                text = client.name
                            }
                            findViewById<TextView>(R.id.textViewPlayer2From).apply {
                                text = client.country!!.uppercase(Locale.US)
                            }
                            setCountryFlag(
                                findViewById(R.id.imageViewPlayer2FromFlag),
                                requireContext(),
                                client.country
                            )
                        } catch (e: Exception) {

                        }
                    }
                }
            }
            // Shared tail for INIT and CREATED: hides both accept marks and empties the second
            // player's name, country and flag.
            if (state == RoomState.INIT || state == RoomState.CREATED) {
                findViewById<AppCompatImageView>(R.id.imageViewPlayer1Accepted).apply {
                    isVisible = false
                }
                findViewById<AppCompatImageView>(R.id.imageViewPlayer2Accepted).apply {
                    isVisible = false
                }
                findViewById<AppCompatTextView>(R.id.textViewPlayer2).apply {
                    text = ""
                }
                findViewById<AppCompatTextView>(R.id.textViewPlayer2From).apply {
                    text = ""
                }
                findViewById<AppCompatImageView>(R.id.imageViewPlayer2FromFlag).apply {
                    setImageResource(DEFAULT_FLAG)
                }
            }
        }
    }

    /** Finds a view of this room's view (the Java listeners' lookup). */
    fun findCachedView(viewId: Int): View = requireView().findViewById(viewId)

    /**
     * Must run inside a coroutine; parentFragmentManager throws if the fragment is no longer
     * attached to a manager when the delay ends.
     */
    suspend fun delayedNavigation() {
        // Waits 150 ms, then adds SetupFragment over the room, which keeps the lobby and its
        // connection beneath. The back stack entry lets back return to this room.
        delay(150L)
        val transaction = parentFragmentManager.beginTransaction()
            .addToBackStack(null)
            .add(android.R.id.content, SetupFragment())
        // commit schedules the transaction on the main thread rather than running it at once.
        transaction.commit()
    }

}
