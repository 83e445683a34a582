package app.network.lan

import app.network.socket.AsyncSocket
import app.util.OwnedCancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withTimeoutOrNull

internal class ServerFlowCollector(
    private val owner: LanConnector,
    private val scope: CoroutineScope,
) : FlowCollector<AsyncSocket> {
    override suspend fun emit(socket: AsyncSocket) {
        // Set before the check because receiveMessage reads from the owner's connection.
        owner.connection = socket

        // A timeout gives null, treated as failure.
        val ok = withTimeoutOrNull(10000L) {
            ConnectionCheck(owner).check()
        } ?: false
        if (ok)
            // Stops the accept loop and keeps this socket as the connection.
            throw OwnedCancellationException(scope)

        // Not a game connection: close the socket.
        owner.connection?.close()
    }
}
