/*
 * Runs the supplied suspend block and, when it throws, logs the message and reports a disconnect
 * to the pyramid on the rendering thread.
 */
package app.network.jobs

import com.badlogic.gdx.Gdx
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import ktx.async.onRenderingThread

class NetworkJobCoroutine(
    private val block: suspend CoroutineScope.() -> Unit,
    private val pyramid: NetworkPyramid
) {

    suspend fun CoroutineScope.run() {
        try {
            block()
        } catch (e: Exception) {
            Gdx.app.log(pyramid.tag, "exception: ${e.message}")
            // Cancellation is logged but does not count as a disconnect.
            if (e !is CancellationException) {
                onRenderingThread {
                    pyramid.onDisconnected()
                }
            }
        }
    }
}
