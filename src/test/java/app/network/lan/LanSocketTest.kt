/*
 * Runs a LanConnector server and client in one JVM over loopback, with the server on an IO
 * coroutine while the test connects. The first test sends a malformed first frame to show the
 * server drops that socket and keeps accepting. It then checks the roles, a large payload with its
 * status, a multi-part Message byte for byte, and that a bad frame in the middle of a stream makes
 * the next receive throw. The second test checks the availability probe before and after the
 * server is cancelled, and that a refused connect throws.
 */
package app.network.lan

import app.net.message.Message
import app.net.message.RawMessage
import app.net.protocol.GameCommand
import app.net.protocol.ResultCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import app.net.session.MessageChannel.Role
import java.io.DataOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer

/** The LAN socket layer on loopback, port 21456: handshake, framing, Message layout, cancel. */
class LanSocketTest {
    /**
     * Retries 200 times, 20 ms apart, because lanServer binds on another coroutine. The return
     * inside runCatching exits the function with the first socket that connects.
     */
    private fun connectWhenBound(): Socket {
        repeat(200) { runCatching { return Socket("127.0.0.1", 21456) }; Thread.sleep(20) }
        error("server never bound")
    }

    @Test
    fun serverSkipsBadFrameThenCarriesMessagesBothWays() = runBlocking {
        val server = LanConnector().apply { isServer = true }
        val serving = launch(Dispatchers.IO) { server.lanServer() }
        // A first frame whose CRC doesn't match its marker: the server closes it and keeps accepting.
        connectWhenBound().use { rogue ->
            rogue.soTimeout = 5000
            // Writes two ints that do not form a valid opening frame, so the server must close
            // this socket and the read here returns -1.
            DataOutputStream(rogue.getOutputStream()).run { writeInt(7); writeInt(8) }
            assertEquals(-1, rogue.getInputStream().read())
        }
        // The server is still accepting after dropping that socket.
        assertTrue(serving.isActive)
        val client = LanConnector()
        client.connectToLanServer("127.0.0.1")
        // lanServer returns once a client has connected properly.
        serving.join()
        assertEquals(Role.SERVER, server.getRole())
        assertEquals(Role.CLIENT, client.getRole())

        // A 200 000 byte payload, sent and received as one message, with a patterned fill so any
        // misplaced byte shows in the comparison.
        val big = ByteArray(200_000) { (it * 31).toByte() }
        client.sendMessage(RawMessage(GameCommand.DUEL_RESULT, big).apply { status = ResultCode.ONE_GAME_ONLY })
        val got = RawMessage(server.receiveMessage())
        assertEquals(GameCommand.DUEL_RESULT, got.command)
        assertEquals(ResultCode.ONE_GAME_ONLY, got.status)
        assertArrayEquals(big, got.payloadBytes)

        // Several parts, and the websocket layout (toBytes/fromBytes) is the socket's.
        val multi = Message(GameCommand.JOIN, "game", "", "pass").apply { timestamp = 1234L }
        server.sendMessage(multi)
        val back = client.receiveMessage()
        assertArrayEquals(multi.toBytes(), back.toBytes())
        // The empty middle part survives as an empty entry, so parts keep their positions.
        assertEquals(listOf("game", "", "pass"), Message().fromBytes(multi.toBytes()).payload.map { String(it) })
        assertEquals(1234L, back.timestamp)

        // A frame with a wrong CRC in an open stream ends the connection.
        server.connection!!.channel!!.write(ByteBuffer.allocate(12).putInt(1).putInt(2).putInt(0).flip())
        try {
            client.receiveMessage(); fail()
        } catch (e: IOException) {
            assertEquals("connection lost", e.message)
        }
        client.close(); server.close()
    }

    @Test
    fun probeAnswersAndCancelFreesThePort() = runBlocking {
        val probe = LanConnector()
        val serving = launch(Dispatchers.IO) { LanConnector().lanServer() }
        connectWhenBound().close()
        assertTrue(probe.isServerAvailable("127.0.0.1"))
        // Cancelling the serving coroutine must release the listening socket, so afterwards the
        // probe finds nothing.
        serving.cancelAndJoin()
        assertFalse(probe.isServerAvailable("127.0.0.1"))
        // A refused connect reaches the caller instead of handing back an unconnected socket.
        try {
            LanConnector().connectToLanServer("127.0.0.1"); fail()
        } catch (e: ConnectException) {
        }
        // Binding succeeds only if nothing still holds the port.
        ServerSocket(21456).close()
    }
}
