/*
 * Wraps non-blocking NIO channels in polling coroutines. Each AsyncSocket owns one Selector and
 * polls it with selectNow, waiting TIMEOUT ms between rounds instead of blocking. incomingFlow
 * binds a server channel and emits a new AsyncSocket for each accepted connection; each one has
 * its own selector, already registered for reads. connect moves a client channel from OP_CONNECT
 * to OP_READ. Clearing running in close stops the loops in incomingFlow, connect and read, after
 * which read returns -1.
 */
package app.network.socket

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

/**
 * Used as both the receive and send buffer size.
 */
private const val BUFFER_SIZE = 1048576
/**
 * Milliseconds to wait between polling rounds.
 */
private const val TIMEOUT = 10L

class AsyncSocket() : Closeable {
    val selector: Selector = Selector.open()
    var channel: SocketChannel? = null
    var serverChannel: ServerSocketChannel? = null
    var running = true

    /**
     * Registers the accepted channel for reads on this instance's own selector, so read works
     * without calling connect.
     */
    private constructor(channel: SocketChannel) : this() {
        channel.configureSocket(read = true)
        this.channel = channel
    }

    fun incomingFlow(port: Int, timeout: Int): Flow<AsyncSocket> = flow {
        // use closes the selector and server channel when the loop ends or the collector cancels
        // or throws.
        use {
            serverChannel = ServerSocketChannel.open().apply {
                configureBlocking(false)
                socket().apply {
                    receiveBufferSize = BUFFER_SIZE
                    soTimeout = timeout
                    bind(InetSocketAddress(port))
                }
                register(selector, SelectionKey.OP_ACCEPT, this)
            }

            while (running) {
                selectReadyKeys()
                    .filter { it.isAcceptable }
                    .forEach { key ->
                        selector.selectedKeys().remove(key)
                        (key.attachment() as ServerSocketChannel).accept()?.let {
                            emit(AsyncSocket(it))
                        }
                    }

                delay(TIMEOUT)
            }
        }
    }

    suspend fun connect(address: InetSocketAddress): AsyncSocket {
        // A connection error or a cancellation closes this socket and reaches the caller
        runCatching {
            this.channel = SocketChannel.open().apply {
                configureSocket()
                connect(address)
                register(selector, SelectionKey.OP_CONNECT, this)
            }

            while (running) {
                selectReadyKeys()
                    .filter { it.isConnectable }
                    .forEach {
                        selector.selectedKeys().remove(it)
                        (it.attachment() as SocketChannel).apply {
                            // This inner wait does not check running, so close does not end it.
                            while (!finishConnect()) {
                                delay(TIMEOUT)
                            }
                        }
                        // Replaces the channel's interest set with OP_READ, which the read loop
                        // filters on.
                        this.channel?.register(selector, SelectionKey.OP_READ, this.channel)
                    }
                if (this.channel?.isConnected == true) {
                    break
                }
                delay(TIMEOUT)
            }
        }.onFailure { close(); throw it }
        return this
    }

    fun selectReadyKeys(): Set<SelectionKey> {
        selector.selectNow()
        return selector.selectedKeys()
    }

    fun getRemoteAddress() =
        channel
            ?.socket()
            ?.remoteSocketAddress
            .toString()
            .removePrefix("/")

    suspend fun read(buffer: ByteBuffer): Int {
        while (running) {
            selectReadyKeys()
                .filter { it.isReadable }
                .forEach {
                    selector.selectedKeys().remove(it)
                    // Returns after the first readable key; the count may be 0, or -1 at end of
                    // stream.
                    return (it.attachment() as SocketChannel).read(buffer)
                }
            delay(TIMEOUT)
        }
        return -1
    }

    override fun close() {
        // Cleared first so the polling loops stop on their next check.
        running = false
        selector.close()
        channel?.close()
        serverChannel?.close()
    }

    companion object {
        /** [connect] in the static form OpenRemoteContinuation resumes. */
        @JvmStatic
        suspend fun openRemote(socket: AsyncSocket, address: InetSocketAddress): AsyncSocket =
            socket.connect(address)
    }

    private fun SocketChannel.configureSocket(read: Boolean = false) {
        configureBlocking(false)
        socket().apply {
            receiveBufferSize = BUFFER_SIZE
            sendBufferSize = BUFFER_SIZE
            tcpNoDelay = false
            keepAlive = true
        }
        if (read) {
            register(selector, SelectionKey.OP_READ, this)
        }
    }
}
