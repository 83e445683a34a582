/*
 * Event kinds that a GameEventListener receives, such as a player leaving.
 */
package app.game.ui;

public enum GameEvent {
    DISCONNECTED,
    OPPONENT_LEFT_GAME,
    PLAYER_LEFT_GAME,
    GAME_OVER_WITH_WINNER
}
