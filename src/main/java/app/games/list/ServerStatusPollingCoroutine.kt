/*
 * Repeatedly queues a SERVER_STATUS message on the fragment's current session while statusScope
 * stays active. The session is read fresh on each tick, so a session replaced between ticks
 * receives the later requests.
 */
package app.games.list

import app.net.message.Message
import app.net.protocol.GameCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ServerStatusPollingCoroutine(
    private val fragment: InternetGamesListFragment,
    private val statusScope: CoroutineScope
) {
    /**
     * Sends one status request at once, then one every 90 seconds.
     */
    suspend fun run() {
        // Stops only when statusScope is cancelled, not when the fragment goes away.
        while (statusScope.isActive) {
            // Built anew on each tick, so every request carries the timestamp of its own tick.
            val serverStatusMessage = Message(
                command = GameCommand.SERVER_STATUS
            )
            // With no session this tick sends nothing, and the loop keeps going.
            fragment.session?.outgoing?.offer(serverStatusMessage)
            // The wait between requests, in milliseconds (90 s); isActive is tested again only
            // after it ends.
            delay(90000L)
        }
    }
}
