/*
 * Dispatches each incoming packet whose command code lies in GameCommand.idRange until the scope
 * is cancelled. START_DATA on the server and START_DUEL on the receiving side set up the lag and
 * launch runDuelAtServer or runDuelAtClient as primaryJob in helperScope. DUEL_RESULT stores the
 * opponent's score in savedDuelScore, which runDuelAtServer later compares with its own score.
 * AIMING and STRIKE_DATA packets are buffered in pendingPackets, which AIMING_STARTED clears.
 * AIMING arrivals also feed the syncTimer gap statistics that STRIKE_MADE logs and reports
 * remotely.
 */
package app.network.jobs

import app.game.ui2.UiElement
import app.net.message.ClientRemoteLogMessage
import app.net.message.RawMessage
import app.net.protocol.GameCommand
import com.badlogic.gdx.Gdx
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun NetworkPyramid.handleHelperMessages(scope: CoroutineScope) {
    while (scope.isActive) {
        // Suspends until a packet arrives; out-of-range codes are skipped before any RawMessage is
        // built.
        val message = incomingPackets.receive()
        if (message.command.code !in GameCommand.idRange) continue
        val raw = RawMessage(message)

        when (raw.command) {
            GameCommand.START_DATA -> {
                Gdx.app.log(tag, "startGame: isNetworkRoleServer=$isServer")
                // Only the server acts on START_DATA; on a client it does nothing.
                if (isServer) {
                    if (gameSetup.isDuel) {
                        placeCueBalls()
                        platform.clickButton(UiElement.BUTTON_POWER)
                        table.selectBall(1)
                        table.refresh()
                        // START_DUEL makes the other side place its balls and start its own duel
                        // job, and the ball and aiming state follow it.
                        outgoingPackets.offer(
                            RawMessage(
                                command = GameCommand.START_DUEL,
                                payloadBytes = null,
                            )
                        )
                        sendBallsState()
                        sendAimingState(aimingStatus = true)
                        // Assigning primaryJob only replaces the reference; no earlier job is
                        // cancelled here.
                        primaryJob = helperScope.launch { runDuelAtServer() }
                    } else {
                        // Without a duel, the configured first striker begins at once.
                        startGame(isPlayer1 = gameSetup.isFirstStrikePlayer1)
                    }
                }
            }

            GameCommand.START_DUEL -> {
                placeCueBalls()
                platform.clickButton(UiElement.BUTTON_POWER)
                // The client strikes ball 1 in the lag.
                table.selectBall(1)
                table.refresh()
                primaryJob = helperScope.launch { runDuelAtClient() }
            }

            GameCommand.DUEL_RESULT -> {
                // A missing payload leaves savedDuelScore at its previous value, though that value
                // is still logged.
                raw.payloadBytes?.let { bytes ->
                    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                        savedDuelScore = input.readFloat()
                    }
                }
                Gdx.app.log(tag, "handleDuelResult: $savedDuelScore")
            }

            // START_GAME always starts this side as not player 1.
            GameCommand.START_GAME -> startGame(isPlayer1 = false)

            GameCommand.CHANGE_PLAYER -> {
                raw.payloadBytes?.let { bytes ->
                    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                        playerChangedChannel.offer(input.readBoolean())
                    }
                }
            }

            GameCommand.AIMING_STARTED -> {
                raw.payloadBytes?.let { bytes ->
                    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                        aiming.setPower(input.readFloat())
                        aimingTime = 0f
                        // Clearing pendingPackets drops AIMING and STRIKE_DATA packets buffered
                        // before this aim started, and then replay begins.
                        pendingPackets.clear()
                        table.startReplay()
                    }
                }
                platform.setShown(UiElement.LABEL_TIMER, false)
                // MAX_VALUE and 0 let the first AIMING sample
                // set minimum, maximum and average.
                syncTimer.lastArrivalTime = System.currentTimeMillis()
                syncTimer.minimum = Float.MAX_VALUE
                syncTimer.average = 0f
                syncTimer.maximum = 0f
            }

            GameCommand.STRIKE_MADE -> {
                Gdx.app.log(tag, "strike times stat: $syncTimer")
                outgoingPackets.offer(
                    ClientRemoteLogMessage(
                        "strike times: min = ${syncTimer.minimum}, avg = ${syncTimer.average}, max = ${syncTimer.maximum}"
                    )
                )
                handleStrikeFinished()
            }

            GameCommand.STRIKE_DATA -> pendingPackets.add(raw)

            GameCommand.AIMING_STATUS -> {
                raw.payloadBytes?.let { bytes ->
                    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                        input.readInt()
                        val angle = input.readFloat()
                        findBall(selectedBall)?.let { table.setAim(it.toInt(), angle, thickness = 0f) }
                    }
                }
            }

            GameCommand.REMOVE_BALL -> {
                raw.payloadBytes?.let { bytes ->
                    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                        val ball = input.readInt()
                        table.removeBall(ball)
                        applyBall(selectedBall, ball)
                        table.refresh()
                    }
                }
            }

            GameCommand.GAME_OVER -> onGameOver(gameThread = true)

            GameCommand.AIMING_CHANGED -> handleAimingChanged(raw)

            GameCommand.AIMING_SYNC -> applyAimingSync(raw)

            GameCommand.AIMING -> {
                pendingPackets.add(raw)
                val time = System.currentTimeMillis()
                val ts = (time - syncTimer.lastArrivalTime).toFloat()
                // Gaps under 5 ms are ignored for the minimum, so bursts of packets do not pull it
                // down; the maximum accepts any gap.
                if (ts >= 5f && ts < syncTimer.minimum) syncTimer.minimum = ts
                if (ts > syncTimer.maximum) syncTimer.maximum = ts
                val avg = syncTimer.average
                // Each new gap is averaged with the previous value, halving older samples: an
                // average of 20 and a gap of 30 give 25. An average below 0.1, such as the 0 set
                // by AIMING_STARTED, is replaced by the gap itself.
                syncTimer.average = if (avg < 0.1f) ts else (ts + avg) / 2f
                syncTimer.lastArrivalTime = time
            }

            GameCommand.BALLS_DATA -> {
                raw.payloadBytes?.let { bytes ->
                    DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                        val data = readBallStates(input)
                        table.setBallStates(data)
                    }
                }
            }

            else -> {}
        }
    }
}
