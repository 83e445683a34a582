/*
 * Keeps one game-server connection open through a WebSocketConnector and exposes it as flows.
 * connect starts the connector, polls until it reports connected or 10 seconds pass, then calls
 * handleConnection and publishes the result on connectionState. handleConnection runs two loops in
 * one coroutine: one forwards the outgoing channel to the connector, the other re-emits received
 * messages on messagesFlow. Any failure in those loops reaches exceptionHandler, which calls
 * close(true), so the connector is dropped and the state falls back to false.
 */
package app.games.list.tls

import android.util.Log
import app.net.message.Message
import app.util.UiUtilsKt.drain
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.UUID
import java.util.concurrent.TimeUnit

class InternetClient {

    /**
     * Volatile because connect and close write it while the IO loops and the exception handler
     * read it on other threads.
     */
    @JvmField @Volatile
    var connector: WebSocketConnector? = null
    private var job: Job? = null

    val clientId = UUID.randomUUID().toString()

    /**
     * With replay = 1 the seeded false stays in replayCache, so connect's early-return check and
     * late collectors always find a value.
     */
    @JvmField val connectionState = MutableSharedFlow<Boolean>(replay = 1).apply { tryEmit(false) }
    val connectionStateFlow: SharedFlow<Boolean> = connectionState

    /**
     * There is no replay or buffer, so a message that arrives while nobody collects is lost, and
     * emit waits for slow collectors.
     */
    private val messages = MutableSharedFlow<Message>()
    val messagesFlow: SharedFlow<Message> = messages

    val outgoing = Channel<Message>(Channel.UNLIMITED)

    private val tag = InternetClient::class.java.simpleName

    /**
     * Once the connector closes its channels with ConnectException, receiveMessage throws, and the
     * error lands here.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, e ->
        Log.e(tag, "job exception: $e")
        close(true)
    }

    suspend fun connect() {
        val connected = connectionState.replayCache.firstOrNull() ?: false
        if (connected) {
            return
        }
        // The field is set before the wait so that close can reach a connector that is still
        // mid-attempt.
        val wsConnector = WebSocketConnector()
        connector = wsConnector

        // The wait polls every 500 ms for up to 10 s, about 20 checks. A timeout yields null, and
        // a cleared connector yields a null connected; both turn into false.
        val isSuccess = withTimeoutOrNull(
            TimeUnit.SECONDS.toMillis(10L),
        ) {
            connector?.connect("gs1.game-server.example", 1080, "/v1/endpoint")
            while (isActive) {
                if (connector?.connected == true) break
                delay(TimeUnit.MILLISECONDS.toMillis(500L))
            }
            connector?.connected
        } ?: false

        if (isSuccess) {
            handleConnection()
        } else {
            connector?.close()
            connector = null
        }

        // The state is emitted after handleConnection, so the loops are already running when
        // collectors see true.
        connectionState.emit(isSuccess)
    }

    fun handleConnection() {
        job = CoroutineScope(Dispatchers.IO + exceptionHandler).launch {

            // This is a child of job, so cancelling job in close also stops this sender.
            launch {
                while (isActive) {
                    connector?.sendMessage(outgoing.receive())
                }
            }

            while (isActive) {
                val message = connector?.receiveMessage() ?: continue
                Log.w(tag, "incoming message: ${message.command} (${message.status})")
                messages.emit(message)
            }

        }
    }

    /**
     * With force false, only the loops stop and the state turns false, and the connector stays
     * open.
     */
    fun close(force: Boolean) {
        runBlocking {
            job?.cancel()
            job = null
            drain(outgoing)
            if (force) {
                connector?.close()
                connector = null
            }
            connectionState.emit(false)
        }
    }
}
