/*
 * Collects AsyncSocket's incomingFlow for port 21456 into ServerFlowCollector until one socket
 * passes the check.
 */
package app.network.lan

import app.network.socket.AsyncSocket
import app.util.OwnedCancellationException

internal class LanServerJob(
    private val timeout: Int,
    private val owner: LanConnector,
) {
    @OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        try {
            AsyncSocket().incomingFlow(
                21456,
                timeout
            ).collect(ServerFlowCollector(owner, scope))
        } catch (e: OwnedCancellationException) {
            // Only the cancellation raised for this scope means success; one owned by any other
            // scope is passed on.
            if (e.owner != scope)
                throw e
        }
    }
}
