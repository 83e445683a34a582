package app.games.list.tls

import io.ktor.client.features.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol

internal class WebSocketConnectJob(
    private val connector: WebSocketConnector,
    private val url: String,
    private val codec: Int,
    private val payload: String,
) {
    /**
     * Runs until the session block passed to webSocket completes: ktor's wss(host, port, path).
     */
    @Suppress("EXPERIMENTAL_API_USAGE") suspend fun invokeSuspend() {
        val client = connector.httpClient
        val request: HttpRequestBuilder.() -> Unit = {
            this.url.protocol = URLProtocol.WSS
            this.url.port = codec
        }
        client.webSocket(
            HttpMethod.Get,
            url,
            codec,
            payload,
            request
        ) {
            // `this` is the session; the receive loop stores it on the connector before reading.
            WebSocketReceiveLoop(connector).invokeSuspend(this)
        }
    }
}
