package app.net.message

import app.net.protocol.GameCommand

/** The client's answer to the server's timestamp challenge. */
class TimestampSynchronizeMessage(value: Long) : Message(GameCommand.TIMESTAMP_SYNCHRONIZE, value.toString())
