/*
 * Runs the Wi-Fi Direct setup screen of a network game. It checks device support, Wi-Fi, the
 * location permission and the location service in turn, and polls every 2 s while Wi-Fi or
 * location is off. Once all pass, it starts one coroutine that waits for group info and opens a
 * server or client link, and another that fills the peer spinner from discovery. These jobs are
 * kept in fields so that launchClientCancellation can cancel and join them before starting fresh
 * ones. The connector's receiver is registered in onStart and unregistered in onStop, guarded by
 * its ready flag.
 */
package app.network.wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.net.session.MessageChannel
import app.network.BaseP2PFragment
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class WifiFragment : BaseP2PFragment() {
    /**
     * Set only when every start requirement passes; it runs in the view lifecycle scope, so it
     * ends with the view.
     */
    var requirementsJob: Job? = null
    /**
     * Cancelled and joined both when a group forms and in launchClientCancellation; the null-safe
     * calls let either path run before it has ever been set.
     */
    var clientJob: Job? = null
    /**
     * Replaced on each launchDiscoveringPeers call, which launchClientCancellation makes only
     * after the previous job has been joined.
     */
    var discoveryJob: Job? = null
    /**
     * Replaced on each launchConnectionHandler call; the handler's own cancel() ends it after the
     * connection is handed over.
     */
    var connectionJob: Job? = null
    /**
     * registerForActivityResult must be called before the fragment is started, which is why this
     * is a field initializer; the grant result goes to PermissionObserver.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionObserver(this)
    )
    /**
     * Backed by a mutable list created in onAttach; each discovery emission clears it and refills
     * it on the main thread.
     */
    lateinit var peersAdapter: ArrayAdapter<WifiDeviceCopy>
    /**
     * Assigned a WifiConnector in onAttach; connection exposes it to the base class, and
     * requireWifiConnector casts it back.
     */
    lateinit var connector: MessageChannel
    var dialog: AlertDialog? = null

    override val connection: MessageChannel
        get() = connector

    class DelayedPopTask(private val wifiFragment: WifiFragment) {
        suspend fun run() {
            delay(150)
            wifiFragment.parentFragmentManager.popBackStack()
        }
    }

    /** Back's launch block (BackClickListener). */
    class BackTask(private val fragment: WifiFragment, unused: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
        /**
         * Ignores the scope and only runs DelayedPopTask, so Back pops the stack 150 ms after the
         * click.
         */
        override suspend fun invoke(scope: CoroutineScope) = DelayedPopTask(fragment).run()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both lateinit fields are set here, before any view exists, so onStart and onViewCreated
        // can use them.
        connector = WifiConnector(requireActivity())
        val list: MutableList<WifiDeviceCopy> = mutableListOf()
        peersAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, list)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        requireWifiConnector().let {
            // The ready flag keeps registration and unregistration paired; unregistering a
            // receiver that is not registered throws IllegalArgumentException.
            if (!it.ready) {
                it.context.registerReceiver(it.receiver, it.intentFilter)
                it.ready = true
            }
        }
    }

    override fun onStop() {
        // Any open dialog is closed before the receiver goes away.
        dialog?.dismiss()
        requireWifiConnector().let {
            if (it.ready) {
                it.context.unregisterReceiver(it.receiver)
                it.ready = false
            }
        }
        super.onStop()
    }

    /**
     * For a server the text reads "YOU ARE SERVER\n\nOPPONENT: <playerName1>"; only a client also
     * appends the remote game setup.
     */
    override fun onConnectionReady() {
        requireView().findViewById<LinearLayoutCompat>(R.id.layoutAcceptGame).visibility =
            View.VISIBLE
        requireView().findViewById<MaterialButton>(R.id.buttonAccept).isEnabled = true
        var text =
            "YOU ARE ${if (requireWifiConnector().isServer) "SERVER" else "CLIENT"}\n\nOPPONENT: ${remoteGameSetup.playerName1}"
        if (!requireWifiConnector().isServer)
            text += "\n\nGAME SETUP:\n${remoteGameSetup}"
        requireView().findViewById<AppCompatTextView>(R.id.textViewGameInfo).text = text
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_network_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are wired first, then requirements are checked; the spinner can use
        // peersAdapter because onAttach already created it.
        requireView().findViewById<MaterialButton>(R.id.buttonBack)
            .setOnClickListener(BackClickListener(this))
        requireView().findViewById<MaterialButton>(R.id.buttonClientConnect)
            .setOnClickListener(ConnectClickListener(this))
        requireView().findViewById<MaterialButton>(R.id.buttonClientCancel)
            .setOnClickListener(CancelClientListener(this))
        val availablePeersView = requireView().findViewById<AppCompatSpinner>(
            R.id.spinnerAvailablePeers
        )
        availablePeersView.adapter = peersAdapter
        checkOnStartRequirements()
    }

    fun requireWifiConnector(): WifiConnector {
        // connector always holds the WifiConnector from onAttach, so this cast holds once the
        // fragment is attached.
        return connection as WifiConnector
    }

    /**
     * Suspends until Accept is clicked; the click disables the button, sets the waiting status and
     * resumes the caller. If the caller is cancelled first, the wait ends with cancellation.
     */
    override suspend fun prepareConnection() = suspendCancellableCoroutine<Unit> { cont ->
        requireView().findViewById<MaterialButton>(R.id.buttonAccept).setOnClickListener {
            requireView().findViewById<MaterialButton>(R.id.buttonAccept).isEnabled = false
            requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text =
                "game accepted, waiting for opponent"
            cont.resume(Unit)
        }
    }

    fun checkOnStartRequirements() {
        // A null context or package manager counts as no Wi-Fi Direct support.
        val wifiDirectSupport = (context?.packageManager?.systemAvailableFeatures
            ?.any { it?.name?.equals(PackageManager.FEATURE_WIFI_DIRECT, ignoreCase = true) ?: false }
            ?: false)
        if (wifiDirectSupport) {
            val wifiEnabled = (wifiManager?.isWifiEnabled ?: false)
            if (wifiEnabled) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // No retry is scheduled on this branch; the permission result goes to
                    // PermissionObserver.
                    setConnectControls(false, "permissions needed")
                    permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                } else {
                    // isLocationEnabled exists only from API 28, so older devices are treated as
                    // having location on.
                    @Suppress("ConstantConditionIf")
                    val locationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val locationManager =
                            requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        locationManager.isLocationEnabled
                    } else
                        true
                    if (locationEnabled) {
                        setConnectControls(true, null)
                        // On success the device-name job, the connection handler and peer
                        // discovery all start in the view scope.
                        requirementsJob =
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                DeviceNameJob(this@WifiFragment).run(this)
                            }
                        launchConnectionHandler()
                        requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text =
                            "discovering Wi-Fi Direct peers..."
                        launchDiscoveringPeers()
                    } else {
                        setConnectControls(false, "location service is disabled")
                        // Re-checks after 2000 ms; because the view lifecycle scope is used, the
                        // polling stops when the view is destroyed.
                        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            delay(2000)
                            checkOnStartRequirements()
                        }
                    }
                }
            } else {
                setConnectControls(false, "Wi-Fi is disabled")
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    delay(2000)
                    checkOnStartRequirements()
                }
            }
        } else {
            // No retry here: lack of Wi-Fi Direct support is final for this view.
            setConnectControls(false, "Wi-Fi Direct is not supported")
        }
    }

    fun setConnectControls(enabled: Boolean, message: String?) {
        requireView().findViewById<MaterialButton>(R.id.buttonClientConnect).isEnabled =
            enabled
        requireView().findViewById<AppCompatSpinner>(R.id.spinnerAvailablePeers).isEnabled =
            enabled
        // The message shows only when the controls are disabled; enabling them clears the info
        // text.
        if (enabled) {
            requireView().findViewById<AppCompatTextView>(R.id.textViewDeviceInfo).text =
                ""
        } else {
            requireView().findViewById<AppCompatTextView>(
                R.id.textViewDeviceInfo
            ).text = message ?: ""
        }
    }

    fun launchConnectionHandler() {
        connectionJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // receive suspends until the connector reports new connection info; info without a
                // formed group is skipped and the loop waits again.
                while (isActive) {
                    val connectionInfo = requireWifiConnector().connectionInfo.receive()
                    if (connectionInfo.groupFormed) {
                        requireWifiConnector().updateGroupInfo()
                        // The group answers the connect request: its waiting job is cancelled and
                        // joined before the new group is used.
                        clientJob?.cancelAndJoin()
                        withContext(Dispatchers.Main) {
                            requireView().findViewById<AppCompatSpinner>(
                                R.id.spinnerAvailablePeers
                            ).isEnabled = false
                            requireView().findViewById<MaterialButton>(
                                R.id.buttonClientConnect
                            ).isEnabled = false
                            requireView().findViewById<MaterialButton>(
                                R.id.buttonClientCancel
                            ).isEnabled = true
                            requireView().findViewById<AppCompatTextView>(
                                R.id.textViewStatus
                            ).text = "connected with peer"
                        }
                        // A single 30 s limit covers both server start and client polling. A null
                        // result becomes Exception("no response"), which the catch below turns
                        // into an error status and a reset.
                        withTimeoutOrNull(30000) {
                            if (connectionInfo.isGroupOwner) {
                                requireWifiConnector().isServer = true
                                requireWifiConnector().lanServer()
                            } else {
                                requireWifiConnector().isServer = false
                                // The client reaches the group owner's address; with a 500 ms poll
                                // the server gets about 60 checks within the 30 s limit.
                                val ip = connectionInfo.groupOwnerAddress.hostAddress
                                while (true) {
                                    if (requireWifiConnector().isServerAvailable(ip)) {
                                        break
                                    }
                                    delay(500)
                                }
                                requireWifiConnector().connectToLanServer(ip)
                            }
                        } ?: throw Exception("no response")
                        withContext(Dispatchers.Main) {
                            val connection = requireWifiConnector().connection
                            requireView().findViewById<TextView>(R.id.textViewStatus).text =
                                "connected to ${connection?.getRemoteAddress()}"
                        }
                        // Runs on the IO context of this job; the status above shows the remote
                        // address first.
                        handleOpenedConnection()
                        // the handler stops once the connection has been handed over
                        cancel()
                    }
                }
            } catch (e: Exception) {
                // Cancellation, including this handler's own cancel() and cancelAndJoin from
                // elsewhere, is not reported as an error.
                if (e !is CancellationException) {
                    withContext(Dispatchers.Main) {
                        requireView().findViewById<AppCompatTextView>(
                            R.id.textViewStatus
                        ).text = "connection error [${e.message}]"
                        // launchClientCancellation starts its own coroutine, so its join on
                        // connectionJob waits for this handler to finish rather than for itself.
                        launchClientCancellation()
                    }
                }
            }
        }
    }

    fun launchDiscoveringPeers() {
        discoveryJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val flow = requireWifiConnector().discoveredPeers()
                // Each emission is a full list: the adapter is cleared and every device is wrapped
                // in WifiDeviceCopy.
                flow.collect { devices ->
                    withContext(Dispatchers.Main) {
                        peersAdapter.clear()
                        for (device in devices)
                            peersAdapter.add(WifiDeviceCopy(device))
                    }
                }
            } catch (e: Exception) {
                // As in the handler, cancellation from launchClientCancellation is not shown as an
                // error.
                if (e !is CancellationException) {
                    withContext(Dispatchers.Main) {
                        requireView().findViewById<AppCompatTextView>(
                            R.id.textViewStatus
                        ).text = "discovering peers error [${e.message}]"
                    }
                }
            }
        }
    }

    fun launchClientCancellation() {
        // Cancel and the accept panel are turned off at once, before the asynchronous reset
        // starts.
        requireView().findViewById<MaterialButton>(R.id.buttonClientCancel).isEnabled = false
        requireView().findViewById<LinearLayoutCompat>(R.id.layoutAcceptGame).visibility =
            View.GONE
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // Cancels the connect request, closes the connector, then cancels the old handler and
            // discovery jobs and waits for them to end, so that new ones never run beside them.
            clientJob?.cancelAndJoin()
            requireWifiConnector().close()
            connectionJob?.cancelAndJoin()
            discoveryJob?.cancelAndJoin()
            // short pause before the handler and the discovery are started again
            delay(100)
            launchConnectionHandler()
            launchDiscoveringPeers()
            // Connect controls are enabled again only after the new handler and discovery jobs
            // have been launched.
            requireView().findViewById<MaterialButton>(R.id.buttonClientConnect)
                .isEnabled = true
            requireView().findViewById<AppCompatSpinner>(R.id.spinnerAvailablePeers).isEnabled =
                true
        }
    }
}
