package app.net.message

import app.net.protocol.GameCommand

/** Tells the server that the online game [gameId] is over. */
class GameFinishMessage(gameId: String) : Message(GameCommand.GAME_FINISHED, gameId)
