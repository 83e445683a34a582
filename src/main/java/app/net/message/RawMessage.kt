/*
 * Wraps a message around at most one binary part. The copy constructor keeps the other message's
 * first part, status and timestamp and drops any further parts.
 */
package app.net.message

import app.net.protocol.GameCommand

/** A game message with at most one binary payload part. */
class RawMessage(command: GameCommand, payloadBytes: ByteArray?) : Message(command) {
    init {
        payloadBytes?.let { payload.add(it) }
    }

    constructor(message: Message) : this(message.command, message.payload.firstOrNull()) {
        status = message.status
        timestamp = message.timestamp
    }

    /**
     * Null when the message has no part.
     */
    val payloadBytes: ByteArray?
        get() = payload.firstOrNull()
}
