package app.net.message

import app.net.protocol.GameCommand

/** A line of the client's log, sent to the peer. */
class ClientRemoteLogMessage(text: String) : Message(GameCommand.CLIENT_REMOTE_LOG, text)
