/*
 * Handles the LAN side of the game link on port 21456: hosting through LanServerJob, a short probe
 * for a listening host, and a client connect. That connect stores the socket as the shared
 * connection and announces itself with P2P_OPEN_CONNECTION.
 */
package app.network.lan

import app.net.message.RawMessage
import app.net.protocol.GameCommand
import app.network.socket.AsyncSocket
import app.network.socket.BaseSocketMessenger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import java.net.InetSocketAddress

open class LanConnector : BaseSocketMessenger() {
    private class Holder {
        var socket: AsyncSocket? = null
    }

    suspend fun lanServer(timeout: Int = 0) {
        coroutineScope {
            LanServerJob(timeout, this@LanConnector).run(this)
        }
    }

    suspend fun isServerAvailable(address: String): Boolean {
        val holder = Holder()
        var connected = false
        try {
            withTimeout(2000L) {
                // Held before connecting, so a probe cut off by the time limit is closed too.
                val socket = AsyncSocket().also { holder.socket = it }.connect(
                    InetSocketAddress(address, 21456)
                )
                // A null channel counts as not connected.
                connected = socket.channel?.isConnected ?: false
            }
        } catch (e: Exception) {
            // Unreachable or timed out: report whatever state was reached.
        } finally {
            holder.socket?.close()
        }
        return connected
    }

    suspend fun connectToLanServer(address: String) {
        // Replaces the inherited connection; the opening message must follow so the host's check
        // accepts this peer.
        super.connection = AsyncSocket().connect(InetSocketAddress(address, 21456))
        sendMessage(RawMessage(GameCommand.P2P_OPEN_CONNECTION, null))
    }
}
