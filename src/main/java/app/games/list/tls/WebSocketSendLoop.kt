/*
 * Drains the connector's outgoing channel for as long as the scope is active, turning each Message
 * into bytes and sending them on the session.
 */
package app.games.list.tls

import io.ktor.client.features.websocket.DefaultClientWebSocketSession
import io.ktor.http.cio.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class WebSocketSendLoop(
    private val connector: WebSocketConnector,
    private val session: DefaultClientWebSocketSession,
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        while (scope.isActive) {
            // Suspends until a message is queued, so the active check only runs between messages.
            val message = connector.outgoing.receive()
            val bytes = message.toBytes()
            // The final-fragment flag is set and the reserved bits are clear, so each message is
            // one complete frame.
            val frame = Frame.Binary(
                true,
                bytes,
                false,
                false,
                false
            )
            session.outgoing.send(frame)
        }
    }
}
