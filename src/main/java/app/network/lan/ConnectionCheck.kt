/*
 * Reports whether the owner's next received message opens a peer connection; any failure while
 * reading counts as false.
 */
package app.network.lan

import app.net.protocol.GameCommand

internal class ConnectionCheck(
    private val owner: LanConnector,
) {
    suspend fun check(): Boolean =
        try {
            val message = owner.receiveMessage()
            message.command == GameCommand.P2P_OPEN_CONNECTION
        } catch (e: Exception) {
            false
        }
}
