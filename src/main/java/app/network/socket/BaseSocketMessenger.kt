package app.network.socket

import app.net.message.Message
import app.net.session.MessageChannel
import app.net.session.MessageChannel.Role
import kotlinx.coroutines.delay
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.CRC32
import kotlin.random.Random

abstract class BaseSocketMessenger : MessageChannel {
    var isServer: Boolean = false

    /** Reference to the connection */
    var connection: AsyncSocket? = null

    /** Simple name of the concrete class */
    val className: String = javaClass.getSimpleName()

    @Throws(IOException::class)
    override fun sendMessage(message: Message) {
        val msgData = message.serialize()
        run {
            // A random marker followed by its checksum lets the receiver
            // confirm it is reading the expected data stream
            val endianMarker = Random.nextInt()
            // The frame is a 12-byte header plus msgData, sent in one write call.
            val baos = ByteArrayOutputStream(10000)
            DataOutputStream(baos).use { dos ->
                dos.writeInt(endianMarker)
                dos.writeInt(checksum(endianMarker))
                dos.writeInt(msgData.size)
                dos.write(msgData)
            }
            val payload: ByteArray = baos.toByteArray()
            val buf: ByteBuffer = ByteBuffer.wrap(payload)
            val count = connection?.channel?.write(buf) ?: -1
            // Not all bytes could be written
            if (count != payload.size) {
                throw IOException("connection lost")
            }
        }
    }

    fun checksum(endianMarker: Int): Int {
        val cs = CRC32()
        val data = ByteArrayOutputStream()
        run {
            val out = DataOutputStream(data)
            out.writeInt(endianMarker)
        }
        cs.update(data.toByteArray())
        // getValue lies in 0..2^32-1; toInt keeps the low 32 bits, matching the signed int written
        // and read back.
        return cs.getValue().toInt()
    }

    /** Reads available bytes into [buffer]; returns -1 without a connection. */
    @Throws(IOException::class)
    suspend fun receive(buffer: ByteBuffer): Int  {
        val conn = connection
        
        return conn?.read(buffer) ?: return -1
    }

    @Throws(IOException::class)
    override suspend fun receiveMessage(): Message {

        var data: ByteBuffer = ByteBuffer.allocate(4)

        data.clear()
        // Frame order must match sendMessage: marker, checksum, length, then payload, each int
        // big-endian.
        val endianMarker: Int = decodeInt(receiveBytes(data).array())


        data.clear()
        val checksum: Int = decodeInt(receiveBytes(data).array())

        // A mismatch means the stream is not at a frame start, so reading stops.
        if (checksum != checksum(endianMarker)) {
            throw IOException("connection lost")
        }


        data.clear()
        val len: Int = decodeInt(receiveBytes(data).array())

        if (len < 0) {
            throw IOException("connection lost")
        }

        // Receive
        data = receivePayload(len)
        val msg = Message()
        msg.deserialize(receiveBytes(data))
        return msg
    }

    override fun getRole(): Role {
        return if (isServer) Role.SERVER else Role.CLIENT
    }

    /**
     * Decodes data in the form of a byte array into an integer
     * @param data: The byte array holding the encoded integer
     * @return int: The decoded integer
     */
    fun decodeInt(data: ByteArray): Int {
        // network byte order (Big Endian)
        DataInputStream(ByteArrayInputStream(data)).use { inputStream ->
            return inputStream.readInt()
        }
    }
    @Throws(IOException::class)
    override fun close() {
        connection?.close()
        // Cleared so later receive calls return -1.
        connection = null
    }

    /**
     * Receives [len] bytes, growing the buffer only as data actually arrives.
     * The returned buffer has capacity [len] and is filled completely.
     */
    private suspend fun receivePayload(len: Int): ByteBuffer {
        // Only the first 64 KiB is allocated up front, whatever len claims. A len of 0 returns an
        // empty buffer at once.
        var buffer = ByteBuffer.allocate(minOf(len, 65536))
        while (true) {
            receiveBytes(buffer)
            if (buffer.capacity() == len) {
                return buffer
            }
            // Doubles up to len, e.g. len 200000 gives 65536, then 131072, then 200000. Copying
            // keeps the position, so the next read continues after the bytes already held.
            val next = (buffer.capacity().toLong() * 2).coerceAtMost(len.toLong()).toInt()
            val grown = ByteBuffer.allocate(next)
            buffer.flip()
            grown.put(buffer)
            buffer = grown
        }
    }

    /**
     * Returns only once the buffer is full, polling every 10 ms. A result of -1 means no
     * connection and becomes an IOException.
     */
    suspend fun receiveBytes(buffer: ByteBuffer): ByteBuffer {
        if (!buffer.hasRemaining()) {
            return buffer
        }

        var count = receive(buffer)
        if (count == -1) {
            throw IOException("connection lost")
        }
        while (true) {
            if (buffer.hasRemaining()) {
                delay(10L)
            }
            if (!buffer.hasRemaining()) {
                break
            }
            count = receive(buffer)
            if (count == -1) {
                throw IOException("connection lost")
            }
        }

        return buffer
    }
}
