/*
 * Connects this device as a LAN client. It reads the typed server address on the main thread,
 * switches the fragment's connector to client mode and connects. It then shows the remote address
 * and hands the open connection to the fragment. Failures other than cancellation are shown in the
 * status text and followed by the fragment's client cancellation; ConnectClientTask wraps this as
 * a coroutine launch block.
 */
package app.network.lan

import androidx.appcompat.widget.AppCompatTextView
import com.brivirex.billiards.R
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CancellationException
import app.network.lan.LanFragment.Companion.connectorOf
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ClientConnectionCoroutine (private val fragment: LanFragment) {
    suspend fun run() {
        var ipAddress = ""
        try {
            withContext(Dispatchers.Main) {
                ipAddress =
                    fragment.requireView().findViewById<TextInputLayout>(R.id.textInputIpAddress).editText?.text?.toString() ?: ""
            }
            delay(500)
            // isServer is cleared before connecting so the connector takes the client side of the
            // link.
            connectorOf(fragment).isServer = false
            connectorOf(fragment).connectToLanServer(ipAddress)
            withContext(Dispatchers.Main) {
                fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text =
                    "connected to ${connectorOf(fragment).connection?.getRemoteAddress()}"
            }
            fragment.handleOpenedConnection()
        } catch (se: Exception) {
            // Cancellation is caught here as well, but it leaves the status text and client state
            // untouched.
            if (se !is CancellationException) {
                withContext(Dispatchers.Main) {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text =
                        "connection error [${se.message}]"
                    fragment.cancelClient()
                }
            }
        }
    }
}

/** Connect's launch block (StartClientListener). */
class ConnectClientTask(private val fragment: LanFragment, unused: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = ClientConnectionCoroutine(fragment).run()
}
