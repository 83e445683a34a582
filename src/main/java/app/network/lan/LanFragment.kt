/*
 * Drives the LAN screen of a peer-to-peer game setup: the user picks host or join mode, starts or
 * cancels a server or client connection, and accepts the offered game once the base class reports
 * the connection ready. onViewCreated attaches listener objects that hold this fragment to the
 * buttons, and starts a coroutine that watches the local address for as long as the view lives.
 * Three job fields let the cancel paths stop running work and wait for it before closing the
 * shared connection and turning the controls back on. prepareConnection holds the base class's
 * flow until the user taps accept.
 */
package app.network.lan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import app.net.session.MessageChannel
import app.network.BaseP2PFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.InetAddress
import kotlin.coroutines.resume

class LanFragment : BaseP2PFragment() {

    /**
     * Typed as the general MessageChannel but read back through connection, which casts it; if
     * this holds anything other than a LanConnector, that cast throws ClassCastException.
     */
    var connector: MessageChannel = LanConnector()

    /**
     * These jobs are only read here through safe calls, so null means there is nothing to cancel
     * or join and that step is skipped.
     */
    var serverJob: Job? = null
    var clientJob: Job? = null
    var acceptJob: Job? = null

    override val connection: LanConnector
        get() = connector as LanConnector

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_network_lan, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.buttonBack)
            .setOnClickListener(BackClickListener(this))

        requireView().findViewById<MaterialButtonToggleGroup>(R.id.buttonGroupServerClient).also { toggleGroup ->
            toggleGroup.children.forEach { button ->
                button.setOnClickListener(CheckedButtonListener.INSTANCE)
            }
        }.addOnButtonCheckedListener(ModeToggleListener(this))

        requireView().findViewById<MaterialButton>(R.id.buttonServerCreate)
            .setOnClickListener(StartServerListener(this))

        requireView().findViewById<MaterialButton>(R.id.buttonServerCancel)
            .setOnClickListener(CancelServerListener(this))

        requireView().findViewById<MaterialButton>(R.id.buttonClientConnect)
            .setOnClickListener(StartClientListener(this))

        requireView().findViewById<MaterialButton>(R.id.buttonClientCancel)
            .setOnClickListener(CancelClientListener(this))

        requireView().findViewById<MaterialButton>(R.id.buttonSearch)
            .setOnClickListener(SearchClickListener(this))

        // Launched in the view lifecycle scope, so the monitor is cancelled when the view is
        // destroyed instead of outliving it; the monitor is handed this launch's own scope to run
        // in.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            IpAddressMonitor(this@LanFragment).run(this)
        }
    }

    override fun onConnectionReady() {
        // The networking game setup is now available in remoteGameSetup

        requireView().findViewById<LinearLayoutCompat>(R.id.layoutAcceptGame).also {
            it.visibility = View.VISIBLE
        }

        requireView().findViewById<MaterialButton>(R.id.buttonAccept).also {
            it.isEnabled = true
        }

        requireView().findViewById<AppCompatTextView>(R.id.textViewGameInfo).also {

            // The host sees only the opponent's name, while the joining side also gets the full
            // remote setup text.
            it.text = if (connection.isServer) {
                "OPPONENT: ${remoteGameSetup.playerName1}"
            } else {
                "OPPONENT: ${remoteGameSetup.playerName1}\n\nGAME SETUP:\n$remoteGameSetup"
            }
        }
    }

    override suspend fun prepareConnection() {
        // Suspend until the accept button is clicked

        suspendCancellableCoroutine<Unit> { continuation ->
            requireView().findViewById<MaterialButton>(R.id.buttonAccept).also {
                // The accept button is disabled on the first tap, so a second tap cannot call
                // resume on a continuation that has already resumed, which would throw
                // IllegalStateException.
                it.setOnClickListener {
                    requireView().findViewById<MaterialButton>(R.id.buttonAccept).also {
                        it.isEnabled = false
                    }

                    requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).also {
                        it.text = "game accepted, waiting for opponent"
                    }

                    continuation.resume(Unit)
                }
            }
        }
    }

    fun getLocalIpAddress(): String {
        // Without a Wi-Fi manager or connection info the int falls back to 0, giving 0.0.0.0.
        // Example: 0x0100A8C0 yields the bytes C0, A8, 00, 01, so hostAddress returns 192.168.0.1.
        val ipInt = wifiManager?.connectionInfo?.ipAddress ?: 0

        // The Wi-Fi address is packed into an int with the first octet in the lowest byte
        val ipAsByteArray = listOf(0, 8, 16, 24).mapIndexed { i, v ->
            (ipInt.shr(v) and 0x000000ff).toByte()
        }.toByteArray()

        return InetAddress.getByAddress(ipAsByteArray).hostAddress
    }

    fun launchClientCancellation() {
        // Disabling cancel first stops a second tap from launching another cancellation while this
        // one is still running.
        requireView().findViewById<MaterialButton>(R.id.buttonClientCancel).also {
            it.isEnabled = false
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.layoutAcceptGame).also {
            it.visibility = View.GONE
        }

        // The running clientJob is cancelled; the close and the re-enabling of the controls run
        // after it has ended, at once with no job.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            clientJob?.cancelAndJoin()

            connection.close()

            // The mode, connect, search and address controls come back only after the close, so a
            // new attempt cannot start on a connection that is still closing.
            requireView().findViewById<MaterialButton>(R.id.buttonServer).also {
                it.isEnabled = true
            }

            requireView().findViewById<MaterialButton>(R.id.buttonClient).also {
                it.isEnabled = true
            }

            requireView().findViewById<MaterialButton>(R.id.buttonClientConnect).also {
                it.isEnabled = true
            }

            requireView().findViewById<MaterialButton>(R.id.buttonSearch).also {
                it.isEnabled = true
            }

            requireView().findViewById<TextInputLayout>(R.id.textInputIpAddress).also {
                it.isEnabled = true
            }
        }
    }

    fun launchServerCancellation() {
        requireView().findViewById<MaterialButton>(R.id.buttonServerCancel).also {
            it.isEnabled = false
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.layoutAcceptGame).also {
            it.visibility = View.GONE
        }

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // The running server job is cancelled, and the close waits for it to end.
            serverJob?.cancelAndJoin()

            connection.close()

            // Unlike the client path, this one leaves the address input untouched and restores the
            // create button instead of connect.
            requireView().findViewById<MaterialButton>(R.id.buttonServer).also {
                it.isEnabled = true
            }

            requireView().findViewById<MaterialButton>(R.id.buttonClient).also {
                it.isEnabled = true
            }

            requireView().findViewById<MaterialButton>(R.id.buttonServerCreate).also {
                it.isEnabled = true
            }

            requireView().findViewById<MaterialButton>(R.id.buttonSearch).also {
                it.isEnabled = true
            }
        }
    }

    suspend fun dismissAfterDelay() {
        // The 150 ms pause runs before popBackStack; if the calling coroutine is cancelled during
        // the pause, the pop never happens.
        delay(150)

        parentFragmentManager.popBackStack()
    }

    suspend fun awaitAcceptJob() {
        // Returns at once when acceptJob is null; otherwise it suspends until that job completes,
        // which includes completing through cancellation.
        acceptJob?.join()
    }

    fun cancelServer() = launchServerCancellation()

    fun cancelClient() = launchClientCancellation()

    /** Back's launch block (BackClickListener). */
    class BackTask(private val fragment: LanFragment, unused: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
        // The scope argument is ignored and the continuation parameter is never stored; the task
        // only delegates to dismissAfterDelay.
        override suspend fun invoke(scope: CoroutineScope) = fragment.dismissAfterDelay()
    }

    /** Ends a running host search before a new one (SearchClickListener). */
    class CancelJobTask(private val fragment: LanFragment, unused: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // cancel only requests the stop, and the join that follows makes this task finish only
            // once the old job has ended, so the next search cannot overlap it.
            fragment.acceptJob?.cancel()
            fragment.awaitAcceptJob()
        }
    }

    companion object {
        /**
         * Reads the casting connection property, so it throws the same way if connector holds
         * another channel type.
         */
        fun connectorOf(fragment: LanFragment): LanConnector = fragment.connection
    }
}
