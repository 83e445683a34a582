/*
 * A lag duel: each player shoots their own cue ball, and the lower or equal score picks who starts
 * the real match.
 */
package app.network.jobs

import app.network.jobs.PyramidGame.Player

internal suspend fun LocalPyramid.launchDuel() {
    placeCueBalls()

    engine.selectBall(1)
    this.engine.setAimingEnabled(true)

    // If no power shot happens, the score keeps its earlier value.
    if (awaitPowerShot()) {
        player1LagScore = penaltyRules.calculateMaxDistance(this.engine.pathBuffer, 1)
    }

    this.engine.selectBall(2)
    setCurrentPlayer(Player.PLAYER2)

    if (awaitPowerShot()) {
        player2LagScore = penaltyRules.calculateMaxDistance(this.engine.pathBuffer, 2)
    }

    // A tie goes to player 1. For example, scores of 3 and 5 make player 1 start.
    setCurrentPlayer(if (player1LagScore <= player2LagScore) Player.PLAYER1 else Player.PLAYER2)

    reset()
    launchMatch()
}
