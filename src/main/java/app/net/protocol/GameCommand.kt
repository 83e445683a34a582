/*
 * Gives each command a fixed integer code and maps codes back to constants. The codes fall into
 * bands: 1 to 22 for the lobby, 50 to 52 for peer set-up and 100 to 117 for the match. The codes
 * must stay unique, because the lookup returns the first match.
 */
package app.net.protocol

/** Every command the client sends or handles, each with the code it travels under. */
enum class GameCommand(val code: Int) {
    // Lobby and server
    SERVER_STATUS(1),
    TIMESTAMP_SYNCHRONIZE(2),
    QUICK_PLAY(3),
    ONLINE_COUNT(4),
    GAMES_LIST(5),
    GAMES_UNSUBSCRIBE(6),
    CREATE_GAME(7),
    GAME_CREATED(8),
    GAME_ADDED(9),
    CANCEL_GAME(10),
    GAME_CANCELLED(11),
    JOIN(12),
    GAME_JOINED(13),
    CANCEL_JOIN(14),
    JOIN_CANCELLED(15),
    REJECT_JOIN(16),
    ACCESS_DENIED(17),
    LEAVE_GAME(18),
    GAME_ACCEPTED(19),
    GAME_STARTED(20),
    GAME_FINISHED(21),
    CLIENT_REMOTE_LOG(22),

    // Peer to peer set-up
    P2P_GAME_SETUP(50),
    P2P_GAME_ACCEPTED(51),
    P2P_OPEN_CONNECTION(52),

    // The game itself
    PING(100),
    START_DATA(101),
    START_DUEL(102),
    DUEL_RESULT(103),
    START_GAME(104),
    CHANGE_PLAYER(105),
    AIMING_STARTED(106),
    AIMING_STATUS(107),
    AIMING_CHANGED(108),
    AIMING_SYNC(109),
    AIMING(110),
    STRIKE_DATA(111),
    STRIKE_MADE(112),
    BALLS_DATA(113),
    REMOVE_BALL(114),
    RECEIVE_TIMER_SYNC(115),
    GAME_OVER(116),
    OPPONENT_QUIT(117);

    companion object {
        /** The codes of the game's own commands. */
        val idRange: IntRange = 101..199

        /**
         * A linear scan over all constants; an unknown code throws IllegalArgumentException, which
         * Message.fromBytes passes on to its caller.
         */
        fun fromCode(code: Int): GameCommand =
            values().firstOrNull { it.code == code } ?: throw IllegalArgumentException("command $code")
    }
}
