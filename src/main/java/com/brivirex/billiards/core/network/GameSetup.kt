/*
 * Holds match settings in mutable @Volatile fields, turns them into JSON text and back via libGDX
 * Json, and builds a readable summary in toString; since every parameter has a default, Kotlin
 * also emits a no-argument constructor.
 */
package com.brivirex.billiards.core.network

import com.badlogic.gdx.utils.Json
import com.badlogic.gdx.utils.JsonWriter

data class GameSetup(
    @Volatile var playerName1: String = "",
    @Volatile var playerName2: String = "",
    @Volatile var timeLimit: Int = 60,
    @Volatile var isDuel: Boolean = true,
    @Volatile var isFirstStrikePlayer1: Boolean = true,
    @Volatile var isPenaltyTimeout: Boolean = true,
    @Volatile var isPenaltyRule0: Boolean = true,
    @Volatile var isPenaltyRule1: Boolean = true,
    @Volatile var isPenaltyRule2: Boolean = true
) {
    /**
     * Output type json writes standard JSON with quoted names, not the relaxed libGDX default.
     */
    fun toJson(): String {
        return Json().apply { setOutputType(JsonWriter.OutputType.json) }
            .toJson(this)
    }

    companion object {
        fun fromJson(json: String): GameSetup = parseJson(json)

        fun parseJson(json: String): GameSetup {
            return Json().apply { setOutputType(JsonWriter.OutputType.json) }
                .fromJson(GameSetup::class.java, json)
        }
    }

    private fun yesNo(isTo: Boolean) = if (isTo) "YES" else "NO"

    // Computed only; has no backing field, so it is not serialized
    val firstStrikeString: String
        get() = if (isDuel) "duel" else if (isFirstStrikePlayer1) "server" else "client"

    /**
     * Prints Rule1 as no touch, Rule2 as wrong strike and Rule0, listed last, as first strike;
     * player names are not shown.
     */
    override fun toString(): String {
        return "Time: $timeLimit sec\n" +
                "First strike: $firstStrikeString\n" +
                "Penalties:\n  timeout: ${yesNo(isPenaltyTimeout)}\n  " +
                "no touch: ${yesNo(isPenaltyRule1)}\n  wrong strike: ${yesNo(
                    isPenaltyRule2)}\n  first strike: ${yesNo(isPenaltyRule0)}\n"
    }
}
