/*
 * Holds one protocol message and converts it to and from bytes; toBytes and fromBytes read and
 * write the same field order, and serialize and deserialize only wrap them. The nested subclasses
 * fix the command and the order of the string parts for each lobby request.
 */
package app.net.message

import app.net.protocol.GameCommand
import app.net.protocol.ResultCode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * One message: a command, a result status, payload parts and a timestamp. Layout (big-endian):
 * int32 command code, int32 status code, int64 timestamp, int32 part count, then per part an int32
 * length and its bytes. The socket framing and the websocket frames carry the same bytes.
 */
open class Message(var command: GameCommand = GameCommand.PING) {
    var status: ResultCode = ResultCode.OK
    /**
     * Set when the object is built, so a message built early and sent later carries its build
     * time; fromBytes replaces it with the sender's value.
     */
    var timestamp: Long = System.currentTimeMillis()
    val payload: MutableList<ByteArray> = ArrayList()

    /**
     * Each string becomes one UTF-8 part, in argument order; Join(id, json, pw) gives three parts
     * with the id first.
     */
    constructor(command: GameCommand, vararg parts: String) : this(command) {
        parts.forEach { payload.add(it.toByteArray(Charsets.UTF_8)) }
    }

    fun toBytes(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(command.code)
            out.writeInt(status.code)
            out.writeLong(timestamp)
            // The header is always 4 + 4 + 8 + 4 = 20 bytes; one part "ab" adds 4 + 2, for 26
            // bytes in total.
            out.writeInt(payload.size)
            for (part in payload) {
                out.writeInt(part.size)
                out.write(part)
            }
        }
        return bytes.toByteArray()
    }

    /**
     * Overwrites this instance in place and returns it; an unknown command code throws
     * IllegalArgumentException, an unknown status becomes ERROR, and truncated input throws
     * EOFException.
     */
    fun fromBytes(bytes: ByteArray): Message {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            command = GameCommand.fromCode(input.readInt())
            status = ResultCode.fromCode(input.readInt())
            timestamp = input.readLong()
            payload.clear()
            repeat(input.readInt()) {
                // A negative part length throws NegativeArraySizeException before anything is read
                // into the part.
                val part = ByteArray(input.readInt())
                input.readFully(part)
                payload.add(part)
            }
        }
        return this
    }

    fun serialize(): ByteArray = toBytes()

    fun deserialize(buffer: ByteBuffer): Message {
        // Reads from a rewound duplicate, so the caller's buffer position is left alone and every
        // byte from index 0 up to the limit is decoded, whatever was consumed before.
        val data = buffer.duplicate()
        data.rewind()
        val bytes = ByteArray(data.remaining())
        data.get(bytes)
        return fromBytes(bytes)
    }

    /**
     * Prints only the part count, never the payload bytes.
     */
    override fun toString() = "Message($command, $status, ${payload.size} parts)"

    class Create(clientId: String, hostInfoJson: String, gameSetupJson: String, password: String) :
        Message(GameCommand.CREATE_GAME, clientId, hostInfoJson, gameSetupJson, password)

    class Join(gameId: String, playerInfoJson: String, password: String) :
        Message(GameCommand.JOIN, gameId, playerInfoJson, password)

    class Cancel(gameId: String) : Message(GameCommand.CANCEL_GAME, gameId)

    class CancelJoin(gameId: String) : Message(GameCommand.CANCEL_JOIN, gameId)

    class Reject(gameId: String) : Message(GameCommand.REJECT_JOIN, gameId)

    class Leave(gameId: String) : Message(GameCommand.LEAVE_GAME, gameId)
}
