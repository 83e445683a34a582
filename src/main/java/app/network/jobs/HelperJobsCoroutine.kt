/*
 * Reads messages from the pyramid's connector in a loop until the coroutine is no longer active,
 * and routes each one. Timer syncs and opponent-quit notices are handled on the rendering thread.
 * Every other command is passed on through incomingPackets.send. Before routing, each message
 * triggers an opponent timeout check.
 */
package app.network.jobs

import app.game.ui2.UiElement
import app.net.message.Message
import app.net.protocol.GameCommand
import com.badlogic.gdx.Gdx
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ktx.async.onRenderingThread

class HelperJobsCoroutine(private val pyramid: NetworkPyramid) {

    suspend fun CoroutineScope.run() {
        while (isActive) {
            handleMessage(pyramid.connector.receiveMessage())
        }
    }

    private suspend fun handleMessage(message: Message) {
        Gdx.app.log(pyramid.tag, "handle received message: ${message.command}")
        pyramid.checkOpponentTimeout()
        // The flag is set before routing, so a GAME_OVER message still falls through to the else
        // branch and reaches incomingPackets.
        if (message.command == GameCommand.GAME_OVER) pyramid.run { gameOver = true }
        when (message.command) {
            GameCommand.RECEIVE_TIMER_SYNC -> onRenderingThread {
                val payload = LinkedList<ByteArray>()
                payload.addAll(message.payload)
                // The first payload part carries the timer value as an int
                val bytes = payload.firstOrNull()
                // With an empty payload no sync happens, but the timer label is still highlighted.
                if (bytes != null) {
                    DataInputStream(ByteArrayInputStream(bytes)).use { dataInputStream ->
                        pyramid.onTimerSync(dataInputStream.readInt())
                    }
                }
                pyramid.platform.setHighlighted(UiElement.LABEL_TIMER, true)
            }
            GameCommand.OPPONENT_QUIT -> onRenderingThread {
                pyramid.onOpponentLeftGame()
            }
            else -> pyramid.incomingPackets.send(message) // Business as usual
        }
    }
}
