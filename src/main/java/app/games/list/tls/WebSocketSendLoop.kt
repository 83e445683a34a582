package app.games.list.tls

import b.a.a.a.m0.g_2
import b.a.c.l0.n.g_2 as Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class WebSocketSendLoop(
    private val connector: WebSocketConnector,
    private val session: g_2,
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        while (scope.isActive) {
            // Suspends until a message is queued, so cancellation is only seen after the next
            // message.
            val message = connector.outgoing.receive()
            val bytes = message.toBytes()
            val frame = Frame.a(
                true,
                bytes,
                false,
                false,
                false
            )
            session.H().send(frame)
        }
    }
}
