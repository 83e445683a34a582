/*
 * Shows the client side of an internet game room: the game setup, both players with country flags,
 * and Back and Accept buttons, while the host-only buttons of the shared layout stay hidden. The
 * gameSetup, player1, player2 and callbacks fields are read only in onViewCreated, so they must be
 * set before the view is created. That method builds three dialogs and starts three flow
 * collectors from callbacks. Rejection and cancellation flows open their dialogs, and the
 * acceptance flow toggles the first player's accepted mark. Clicks go to separate listener classes
 * that receive this fragment, and onDestroyView dismisses and clears the dialogs.
 */
package app.games.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.util.UiUtilsKt.setCountryFlag
import com.brivirex.billiards.R
import com.brivirex.billiards.core.network.GameSetup
import com.brivirex.billiards.core.network.PlayerInfo
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.util.Locale

class InternetGameRoomClientFragment : Fragment() {

    val logTag = InternetGameRoomClientFragment::class.java.simpleName
    /**
     * Changes made after the view exists are not shown until the view is created again.
     */
    var gameSetup: GameSetup? = null
    var player1: PlayerInfo? = null
    var player2: PlayerInfo? = null
    @JvmField var callbacks: GameRoomClientCallbacks? = null

    /**
     * Public so outside listener classes can reach it; it is non-null only between onViewCreated
     * and onDestroyView.
     */
    @JvmField var confirmDialog: AlertDialog? = null
    private var rejectedDialog: AlertDialog? = null
    private var cancelledDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_internet_game_room, container, false)
    }

    override fun onDestroyView() {
        // Closes any dialog still showing along with the view and drops references bound to the
        // old view's context; onViewCreated builds new ones for the next view.
        confirmDialog?.dismiss()
        confirmDialog = null
        rejectedDialog?.dismiss()
        rejectedDialog = null
        cancelledDialog?.dismiss()
        cancelledDialog = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All three dialogs are built here before any collector starts, so a flow emission can
        // always find its dialog.
        confirmDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .setMessage("Are you sure?")
            .setNegativeButton(android.R.string.cancel, CancelDialogListener.instance)
            .setPositiveButton(android.R.string.ok, ConfirmDialogListener(this))
            .create()

        // setCancelable(false) keeps a back press or an outside tap from closing the rejection and
        // cancellation dialogs, so their OK button is the only way out.
        rejectedDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .setMessage("You are rejected by the server")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, PopBackStackDialogListener(this))
            .create()

        cancelledDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .setMessage("The game has been cancelled")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, PopBackStackOkListener(this))
            .create()

        requireView().findViewById<MaterialButton>(R.id.buttonBack)
            .setOnClickListener(ShowDialogClickListener(this))

        requireView().findViewById<MaterialButton>(R.id.buttonAccept)
            .setOnClickListener(AcceptClickListener(this))

        // hide other buttons
        requireView().findViewById<MaterialButton>(R.id.buttonCreate).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.buttonSetPassword).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.buttonGameSetup).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.buttonReject).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.buttonAccept).visibility = View.VISIBLE

        // progress indicator
        requireView().findViewById<LinearProgressIndicator>(R.id.loadingIndicator).visibility =
            View.GONE
        // Both progress bars start hidden; loadingIndicator can reappear only through the
        // acceptance collector.
        requireView().findViewById<LinearProgressIndicator>(R.id.waitingClientIndicator).visibility =
            View.GONE

        // Both accepted marks start hidden; this fragment's code toggles only the first one, from
        // acceptanceFlow.
        requireView().findViewById<AppCompatImageView>(R.id.imageViewPlayer1Accepted).visibility =
            View.GONE

        requireView().findViewById<AppCompatImageView>(R.id.imageViewPlayer2Accepted).visibility =
            View.GONE

        // With no gameSetup, the setup text and the first player's name, country and flag keep
        // their inflated values, even if player1 is set.
        gameSetup?.let { setup ->
            requireView().findViewById<AppCompatTextView>(R.id.textViewGameSetup)
                .text = setup.toString()
            // The first player's name comes from the setup, not from player1.
            requireView().findViewById<AppCompatTextView>(R.id.textViewPlayer1)
                .text = setup.playerName1
            player1?.let { player1 ->
                requireView().findViewById<AppCompatTextView>(R.id.textViewPlayer1From)
                    .let { view ->
                        view.text = player1.country.uppercase(Locale.US)
                        // For example, country "de" shows "DE" as text, and the flag lookup also
                        // receives "DE".
                        player1.country.uppercase(Locale.US).let { code ->
                            requireView().findViewById<AppCompatImageView>(R.id.imageViewPlayer1FromFlag)
                                .let { imageView ->
                                    setCountryFlag(imageView, requireContext(), code)
                                }
                        }
                    }
            }
        }

        player2?.let { player2 ->
            requireView().findViewById<AppCompatTextView>(R.id.textViewPlayer2)
                .text = player2.name
            requireView().findViewById<TextView>(R.id.textViewPlayer2From)
                .let { view ->
                    view.text = player2.country.uppercase(Locale.US)
                    // The flag lookup gets player2.country as given, while the label above shows
                    // it upper-cased.
                    requireView().findViewById<AppCompatImageView>(R.id.imageViewPlayer2FromFlag)
                        .let { imageView ->
                            setCountryFlag(
                                imageView,
                                requireContext(),
                                player2.country
                            )
                        }
                }
        }

        // Collecting in the view lifecycle scope stops when the view is destroyed, so a dismissed
        // dialog is never shown.
        viewLifecycleOwner.lifecycleScope.launch {
            // A null callbacks or flow ends this coroutine at once, and false values are ignored,
            // so the flow can only open the dialog and never closes it.
            callbacks?.rejectedFlow()?.collect {
                if (it) {
                    rejectedDialog?.show()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            callbacks?.cancelledFlow()?.collect {
                if (it) {
                    cancelledDialog?.show()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission sets the first player's mark, then derives loading from both marks:
            // true with the second mark visible shows loading, true with it gone keeps loading
            // hidden, and false hides both the mark and the loading bar.
            callbacks?.acceptanceFlow()?.collect {
                requireView().findViewById<AppCompatImageView>(R.id.imageViewPlayer1Accepted)
                    .visibility = if (it) View.VISIBLE else View.GONE
                // loading is shown only once both players have accepted
                requireView().findViewById<LinearProgressIndicator>(R.id.loadingIndicator).visibility =
                    if (requireView().findViewById<AppCompatImageView>(R.id.imageViewPlayer1Accepted).visibility == View.VISIBLE
                        && requireView().findViewById<AppCompatImageView>(R.id.imageViewPlayer2Accepted).visibility == View.VISIBLE
                    ) View.VISIBLE
                    else View.GONE
            }
        }
    }

    /** Finds a view of this room's view (the Java listeners' lookup). */
    fun findViewCached(viewId: Int): View = requireView().findViewById(viewId)

    /**
     * Each flow is collected in the view lifecycle scope, so it is subscribed again every time the
     * view is recreated.
     */
    interface GameRoomClientCallbacks {
        fun rejectedFlow(): Flow<Boolean>
        fun cancelledFlow(): Flow<Boolean>
        fun acceptanceFlow(): Flow<Boolean>
        fun acceptGame()
        fun cancelJoin()
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
