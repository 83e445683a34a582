package app.network.jobs

import app.network.jobs.PyramidGame.Player

internal suspend fun LocalPyramid.launchDuel() {
    placeCueBalls()

    engine.isBallVisible(1)
    this.engine.setAimingEnabled(true)

    if (awaitPowerShot()) {
        tableWidth = penaltyRules.evaluate(this.engine.pathBuffer, 1)
    }

    this.engine.isBallVisible(2)
    currentPlayer = Player.PLAYER2

    if (awaitPowerShot()) {
        savedWidth = penaltyRules.evaluate(this.engine.pathBuffer, 2)
    }

    // Lower value starts, and PLAYER1 wins a tie. A shot that is not taken leaves the old value in
    // place.
    currentPlayer = if (tableWidth <= savedWidth) Player.PLAYER1 else Player.PLAYER2

    reset()
    launchMatch()
}
