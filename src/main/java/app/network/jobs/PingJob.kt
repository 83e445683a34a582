/*
 * Sends a PING immediately and then every 3 seconds until the scope is cancelled, after one
 * opponent-timeout check at the start. On each pass, unless checks are disabled, it shows the
 * waiting-opponent dialog when lastTickTime is more than 7 seconds old.
 */
package app.network.jobs

import app.game.ui2.UiElement
import app.net.message.RawMessage
import app.net.protocol.GameCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun NetworkPyramid.sendPings(scope: CoroutineScope) {
    checkOpponentTimeout()
    if (!scope.isActive) return

    outgoingPackets.offer(
        RawMessage(
            command = GameCommand.PING,
            payloadBytes = null,
        )
    )

    delay(3000L)

    while (true) {
        if (!isOpponentCheckDisabled) {
            // Dividing nanoseconds by 1_000_000 gives milliseconds: 8_000_000_000 ns becomes 8000
            // ms, which is over the limit.
            val latencyMs = (System.nanoTime() - lastTickTime) / 1_000_000L
            if (latencyMs > 7000L) {
                platform.setData(UiElement.DIALOG_WAITING_OPPONENT, null)
            }
        }
        if (!scope.isActive) break

        outgoingPackets.offer(
            RawMessage(
                command = GameCommand.PING,
                payloadBytes = null,
            )
        )

        delay(3000L)
    }
}
