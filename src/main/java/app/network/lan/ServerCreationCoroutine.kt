/*
 * Opens this device as the LAN server. It switches the connector to server mode, runs the
 * connector's lanServer step, then shows the remote address on the main thread and hands the
 * connection to the fragment. Errors other than cancellation replace the status text and call the
 * fragment's server cancellation; CreateServerTask wraps this as a launch block.
 */
package app.network.lan

import androidx.appcompat.widget.AppCompatTextView
import com.brivirex.billiards.R
import java.util.concurrent.CancellationException
import app.network.lan.LanFragment.Companion.connectorOf
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServerCreationCoroutine (private val fragment: LanFragment) {
    suspend fun run() {
        try {
            // Server mode is set before lanServer runs, mirroring the client path, which clears
            // it.
            connectorOf(fragment).isServer = true
            connectorOf(fragment).lanServer()
            withContext(Dispatchers.Main) {
                fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text =
                    "connected to ${connectorOf(fragment).connection?.getRemoteAddress()}"
            }
            fragment.handleOpenedConnection()
        } catch (se: Exception) {
            if (se !is CancellationException) {
                withContext(Dispatchers.Main) {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text =
                        "server creation error [${se.message}]"
                    fragment.cancelServer()
                }
            }
        }
    }
}

/** Create's launch block (StartServerListener). */
class CreateServerTask(private val fragment: LanFragment, unused: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = ServerCreationCoroutine(fragment).run()
}
