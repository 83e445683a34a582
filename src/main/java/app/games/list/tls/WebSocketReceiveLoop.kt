package app.games.list.tls

import b.a.a.a.m0.g_2
import b.a.c.l0.n.g_2 as Frame
import app.net.message.Message
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class WebSocketReceiveLoop(
    private val connector: WebSocketConnector,
) {
    suspend fun invokeSuspend(session: g_2) {
        // Set before the send loop starts so the connector has a session from the first send.
        connector.session = session
        connector.connected = true

        // The send loop is a child of the session scope and is cancelled with it.
        session.launch {
            WebSocketSendLoop(connector, session).invokeSuspend(this)
        }

        val incoming = session.j()
        while (session.isActive) {
            // Frames other than Frame.a are dropped.
            when (val frame = incoming.receive()) {
                is Frame.a -> {
                    val bytes = frame.b_4
                    val message = Message()
                    message.fromBytes(bytes)
                    // offer does not suspend; if the queue cannot take the message it is
                    // discarded.
                    connector.incoming.offer(message)
                }
            }
        }
    }
}
