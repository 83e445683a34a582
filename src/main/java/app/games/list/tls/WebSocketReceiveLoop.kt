/*
 * Publishes the live session on the shared connector and starts a child send loop on it. It then
 * decodes incoming binary frames into Message objects and offers them to the connector's incoming
 * channel until the session ends.
 */
package app.games.list.tls

import io.ktor.client.features.websocket.DefaultClientWebSocketSession
import io.ktor.http.cio.websocket.Frame
import app.net.message.Message
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class WebSocketReceiveLoop(
    private val connector: WebSocketConnector,
) {
    suspend fun invokeSuspend(session: DefaultClientWebSocketSession) {
        connector.session = session
        connector.connected = true

        // Launched in the session's scope, so sending runs alongside this receive loop and stops
        // with the session.
        session.launch {
            WebSocketSendLoop(connector, session).invokeSuspend(this)
        }

        val incoming = session.incoming
        while (session.isActive) {
            // Frames other than Frame.Binary are dropped.
            when (val frame = incoming.receive()) {
                is Frame.Binary -> {
                    val bytes = frame.data
                    val message = Message()
                    message.fromBytes(bytes)
                    connector.incoming.offer(message)
                }
                else -> {}
            }
        }
    }
}
