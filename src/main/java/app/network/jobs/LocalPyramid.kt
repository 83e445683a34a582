/*
 * Runs a two-player pyramid match on one device. restart cancels any running duel and match jobs,
 * resets, and unpauses. It then either plays a lag duel that picks the first player, or takes the
 * first player from the setup and starts the match loop. The match loop is a coroutine on the main
 * dispatcher that alternates aimed shots with foul, win and turn checks until game over cancels
 * it.
 */
package app.network.jobs

import app.game.scene.GameView
import app.game.ui2.UiElement
import app.game.ui2.UiListener
import app.network.jobs.PyramidGame.Player
import com.badlogic.gdx.Gdx
import com.brivirex.billiards.core.network.GameSetup
import kotlinx.coroutines.*
import ktx.async.MainDispatcher

internal class LocalPyramid(
    private val platformControl: UiListener,
    internal val engine: GameView,
    private val gameSetup: GameSetup,
) : PyramidGame(platformControl, engine, gameSetup) {

    /**
     * The SupervisorJob keeps the scope usable after a child fails, so later duel and match jobs
     * can still be launched.
     */
    private val scope = CoroutineScope(MainDispatcher + SupervisorJob())
    private var duelJob: Job? = null
    private var matchJob: Job? = null
    /**
     * Makes pause and resume act only when the state changes, so the view and timer are never
     * stopped or started twice.
     */
    private var paused = false
    private val tag = LocalPyramid::class.java.simpleName

    override fun pause() {
        Gdx.app.log(tag, "pause")
        if (!paused) {
            paused = true
            engine.pause()
            timer.timer.stop()
            platformControl.setData(UiElement.DIALOG_PAUSED, null)
        }
    }

    override fun restart() {
        val firstPlayer = Player.PLAYER1
        Gdx.app.log(tag, "restart")

        // Old jobs are cancelled and joined before reset, so none of them acts on the freshly
        // reset table.
        onExit()

        reset()
        // Clears any pause left over from an earlier pause dialog.
        resume()

        if (gameSetup.isDuel) {
            setCurrentPlayer(firstPlayer)
            duelJob = scope.launch { launchDuel() }
        } else {
            setCurrentPlayer(if (gameSetup.isFirstStrikePlayer1) firstPlayer else Player.PLAYER2)
            launchMatch()
        }
    }

    override fun resume() {
        Gdx.app.log(tag, "resume")
        if (paused) {
            paused = false
            engine.resume()
            timer.timer.start()
        }
    }

    /** Stops the running duel and match; the screen itself is left by the UI. */
    override fun onExit() {
        // Blocks the caller until both jobs have finished cancelling.
        runBlocking {
            duelJob?.cancelAndJoin()
            matchJob?.cancelAndJoin()
        }
    }

    override fun dispose() {
        Gdx.app.log(tag, "dispose")
        onExit()
        super.dispose()
    }

    private fun showGameOver() {
        with(this@LocalPyramid) {
            // Called from inside the match job; cancelling it makes the yield that follows end the
            // loop.
            matchJob?.cancel()
            engine.enterUndefinedState()
            timer.stop()
            setButtonsEnabled(false)

            // The winner is whoever is current at game over. After a foul the turn has already
            // passed, so the fouler's opponent is named.
            val playerName = when (currentPlayer) {
                Player.PLAYER1 -> gameSetup.playerName1
                Player.PLAYER2 -> gameSetup.playerName2
            }

            platformControl.setData(UiElement.DIALOG_GAME_OVER, arrayOf("$playerName is winner!"))
        }
    }

    internal fun launchMatch() {
        val pyramid = this@LocalPyramid
        matchJob = scope.launch {
            with(pyramid) {
                placeRackBalls()
                engine.selectBall(0)
                engine.setAimingEnabled(true)

                // Stops before waiting for a shot if the job was cancelled during setup.
                if (!isActive) return@launch

                var shotResult = awaitAimedShot()

                while (true) {
                    val hasShot = shotResult
                    val buffer = engine.pathBuffer
                    val ballsBeforeStrike = engine.lastShotBallNumber
                    val pocketedBalls = if (hasShot) engine.pocketedBallCount else 0
                    val hasScratch = if (hasShot) {
                        // The first-strike flag is true when the two strike counters sum to 1.
                        isPenalty(buffer, player1Strikes + player2Strikes == 1, ballsBeforeStrike, pocketedBalls)
                    } else false
                    // A turn with no shot counts as a foul only when the setup enables the timeout
                    // penalty. Otherwise it just passes the turn, because the pocketed count is 0.
                    val noBallHit = !hasShot && gameSetup.isPenaltyTimeout

                    // A foul is either a penalty shot or a timed-out turn
                    val isFoul = hasScratch || noBallHit

                    // Balls pocketed on a penalty shot go back to the table.
                    if (hasScratch && pocketedBalls > 0) returnBallsFromPocket(pocketedBalls)

                    // The win check for the shooter comes before any turn change.
                    if (isWinningBallCount(getCurrentPlayerBallCount())) {
                        showGameOver()
                        yield()
                    }
                    else if (isFoul || pocketedBalls == 0) {
                        val nextPlayer = if (currentPlayer == Player.PLAYER1) Player.PLAYER2 else Player.PLAYER1
                        setCurrentPlayer(nextPlayer)

                        if (isFoul) {
                            // After the switch, the new current player's count plus one is tested.
                            // If that wins, the game ends; otherwise the loop waits for
                            // awaitBallRemoval.
                            if (isWinningBallCount(getCurrentPlayerBallCount() + 1)) {
                                showGameOver()
                                yield()
                            }
                            else {
                                awaitBallRemoval()
                            }
                        }
                    }

                    // After game over, the job is already cancelled, so this exits instead of
                    // waiting for another shot.
                    if (!isActive) return@launch

                    shotResult = awaitAimedShot()
                }
            }
        }
    }
}
