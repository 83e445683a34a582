package app.network.jobs

import com.badlogic.gdx.Gdx

/** Server-side duel flow for selecting opening player. */
internal suspend fun NetworkPyramid.runDuelAtServer() {
    // server side runs the duel with its own score and the client duel score
    Gdx.app.log(tag, "changePlayerAndWaitUntilChangedBack")
    // Give the turn to the client, then block until it hands the turn back after sending its duel
    // score.
    switchTurn(enable = false)
    sendChangePlayer(change = false)
    waitUntilPlayerChanged()
    // The server strikes ball 2 in the lag.
    table.selectBall(2)
    awaitRound()

    // calculate score of a duel
    duelScore = scoring.calculate(pathEvents = table.snapshot(), ballNumber = 2)

    // start the game
    startGame(isPlayer1 = duelScore <= savedDuelScore)
}
