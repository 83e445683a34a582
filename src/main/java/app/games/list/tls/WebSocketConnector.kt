/*
 * Carries Message objects over a Ktor WebSocket session behind the MessageChannel interface.
 * Callers never touch the socket: sendMessage queues into outgoing and receiveMessage waits on
 * incoming, while the receive loop started by connect runs against this connector. close ends the
 * session and its job and closes both channels with a ConnectException, so any pending or later
 * receive fails.
 */
package app.games.list.tls

import android.util.Log
import app.net.message.Message
import app.net.session.MessageChannel
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.features.websocket.webSocketSession
import io.ktor.http.cio.websocket.DefaultWebSocketSession
import io.ktor.http.cio.websocket.close
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayInputStream
import java.net.ConnectException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class WebSocketConnector : MessageChannel {

    private val tag = WebSocketConnector::class.java.simpleName
    var sessionJob: Job? = null
    /**
     * This flag only selects what getRole reports; it defaults to CLIENT.
     */
    var isServer = false

    /**
     * Volatile because the session coroutine sets it while InternetClient polls it from another
     * coroutine.
     */
    @Volatile
    var connected = false

    /**
     * Both channels are unlimited, so producers never suspend.
     */
    internal val incoming = Channel<Message>(Channel.UNLIMITED)
    internal val outgoing = Channel<Message>(Channel.UNLIMITED)

    @Volatile
    var session: DefaultWebSocketSession? = null

    /**
     * Any error in the session job closes the whole connector, which fails both channels.
     */
    val exceptionHandler = CoroutineExceptionHandler { _, e ->
        Log.e(tag, "job exception: $e")
        close()
    }

    // Opens the session in the background and moves frames on it; connected turns true once it is
    // up. When the socket ends, the receive loop throws and the handler closes this connector.
    fun connect(host: String, port: Int, path: String) {
        sessionJob = CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            WebSocketReceiveLoop(this@WebSocketConnector)
                .invokeSuspend(httpClient.webSocketSession(host = host, port = port, path = path))
        }
    }

    // Parses an X.509 certificate from its encoded bytes.
    fun parseCertificate(bytes: ByteArray): X509Certificate {
        val factory = CertificateFactory.getInstance("X.509")
        return ByteArrayInputStream(bytes).use {
            factory.generateCertificate(it) as X509Certificate
        }
    }

    override fun sendMessage(message: Message) {
        // This never suspends. After close has closed the channel, trySend returns a failed result
        // instead of throwing.
        outgoing.trySend(message)
    }

    /**
     * This suspends until a message is queued. After close it throws the ConnectException that the
     * channel was closed with.
     */
    override suspend fun receiveMessage() = incoming.receive()

    override fun getRole() =
        if (isServer) MessageChannel.Role.SERVER else MessageChannel.Role.CLIENT

    override fun close() {
        // runBlocking is needed because the session's close is a suspend call. The session is
        // closed before its job is cancelled.
        runBlocking {
            session?.close()
            session = null
            sessionJob?.cancel()
            sessionJob = null
            // One exception closes both channels, so senders and receivers alike see the same
            // cause.
            ConnectException().let {
                outgoing.close(it)
                incoming.close(it)
            }
        }
        connected = false
    }

    /**
     * The WebSockets plugin must be installed, or webSocketSession cannot open a session.
     */
    internal val httpClient = HttpClient(CIO) {
        install(WebSockets)
    }
}
