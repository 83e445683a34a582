/*
 * Tries a Wi-Fi Direct connection to the peer chosen in the fragment's spinner and shows the
 * outcome in its status text. ConnectPeerTask wraps ClientConnectionJob as a suspending block.
 * Spinner reads and status updates run on the main thread.
 */
package app.network.wifi

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import com.brivirex.billiards.R
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ClientConnectionJob(private val fragment: WifiFragment) {

    suspend fun connect() {
        try {
            delay(500)
            var device: WifiDeviceCopy? = null
            withContext(Dispatchers.Main) {
                // Views are touched only on the main thread, so the selection is copied out here.
                device = fragment.requireView().findViewById<AppCompatSpinner>(R.id.spinnerAvailablePeers).selectedItem as WifiDeviceCopy?
            }
            // With nothing selected, this skips wifiConnect and goes to the error branch.
            device ?: throw Exception("no device selected")
            fragment.requireWifiConnector().wifiConnect(device!!.deviceAddress)
            delay(30_000)
            // connect never returns normally: unless cancelled during the 30-second wait, it ends
            // with this timeout error.
            throw Exception("no response")
        } catch (e: Exception) {
            when (e) {
                is CancellationException ->
                    withContext(Dispatchers.Main) {
                        fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text =
                            "discovering Wi-Fi Direct peers..."
                    }
                else ->
                    withContext(Dispatchers.Main) {
                        fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text =
                            "connection error [${e.message}]"
                        // Runs after the error text is set.
                        fragment.launchClientCancellation()
                    }
            }
        }
    }
}

/** Connect's launch block (ConnectClickListener). */
class ConnectPeerTask(private val fragment: WifiFragment, unused: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored, and each call builds a new job.
     */
    override suspend fun invoke(scope: CoroutineScope) = ClientConnectionJob(fragment).connect()
}
