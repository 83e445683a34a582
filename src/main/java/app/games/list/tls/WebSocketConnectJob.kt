/*
 * Opens a TLS WebSocket with the connector's HTTP client and runs WebSocketReceiveLoop inside the
 * session block, so the connection lasts exactly as long as that loop.
 */
package app.games.list.tls

import io.ktor.client.features.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol

internal class WebSocketConnectJob(
    private val connector: WebSocketConnector,
    private val host: String,
    private val port: Int,
    private val path: String,
) {
    /**
     * Runs until the session block passed to webSocket completes: ktor's wss(host, port, path).
     */
    @Suppress("EXPERIMENTAL_API_USAGE") suspend fun invokeSuspend() {
        val client = connector.httpClient
        // Sets the scheme to WSS and repeats the port, so the request goes over TLS on the chosen
        // port.
        val request: HttpRequestBuilder.() -> Unit = {
            this.url.protocol = URLProtocol.WSS
            this.url.port = port
        }
        client.webSocket(
            HttpMethod.Get,
            host,
            port,
            path,
            request
        ) {
            WebSocketReceiveLoop(connector).invokeSuspend(this)
        }
    }
}
