/*
 * Plays the client's lag shot: once the player change arrives and the round ends, it disables its
 * turn, scores ball 1, queues that score as DUEL_RESULT, selects ball 2, then calls
 * sendChangePlayer with change = false.
 */
package app.network.jobs

import app.net.message.RawMessage
import app.net.protocol.GameCommand
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** Client-side duel flow. */
internal suspend fun NetworkPyramid.runDuelAtClient() {
    waitUntilPlayerChanged()
    awaitRound()
    switchTurn(enable = false)

    val duelScore = scoring.calculate(pathEvents = table.snapshot(), ballNumber = 1)
    // The payload is a single four-byte float; 10 KiB is only the buffer's starting capacity.
    val resultBytes = ByteArrayOutputStream(10 * 1024).use { buffer ->
        DataOutputStream(buffer).use { out ->
            out.writeFloat(duelScore)
            out.flush()
        }
        buffer.toByteArray()
    }

    val resultMessage = RawMessage(
        command = GameCommand.DUEL_RESULT,
        payloadBytes = resultBytes,
    )
    outgoingPackets.offer(resultMessage)
    table.selectBall(2)
    table.refresh()

    sendChangePlayer(change = false)
}
