/*
 * receiveMessage suspends until a message arrives, while sendMessage is a plain call; getRole
 * tells which end of the connection this is.
 */
package app.net.session

import app.net.message.Message

/** A two-way connection that carries [Message]s: a socket (LAN, Wi-Fi Direct) or a websocket. */
interface MessageChannel {
    enum class Role { SERVER, CLIENT }

    fun sendMessage(message: Message)

    suspend fun receiveMessage(): Message

    fun getRole(): Role

    fun close()
}
