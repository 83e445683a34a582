/*
 * Status codes of a message; fromCode maps any unknown code to ERROR instead of throwing.
 */
package app.net.protocol

enum class ResultCode(val code: Int) {
    OK(0),
    ERROR(1),
    OVERLOADED(2),
    WRONG_PASSWORD(3),
    ONE_GAME_ONLY(4);

    companion object {
        fun fromCode(code: Int): ResultCode = values().firstOrNull { it.code == code } ?: ERROR
    }
}
