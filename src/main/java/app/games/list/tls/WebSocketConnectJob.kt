package app.games.list.tls

import b.a.c.v
import b.a.a.a.m0.d_2
import b.a.a.a.m0.e_2
import b.a.a.a.m0.f_2

internal class WebSocketConnectJob(
    private val connector: WebSocketConnector,
    private val url: String,
    private val codec: Int,
    private val payload: String,
) {
    /**
     * Runs until the session block passed to h3 completes.
     */
    @Suppress("EXPERIMENTAL_API_USAGE") suspend fun invokeSuspend() {
        val client = connector.httpClient
        val request = f_2(codec, e_2.g_4)
        f.c.a.a.a.h3(
            client,
            d_2(
                v.a_4,
                url,
                codec,
                payload,
                request
            )
        ) {
            // `this` is the session; the receive loop stores it on the connector before reading.
            WebSocketReceiveLoop(connector).invokeSuspend(this)
        }
    }
}
