/*
 * Describes a player and their device as mutable @Volatile text fields, turned into plain JSON and
 * back with libGDX Json in the same way as GameSetup, with a fixed-format toString.
 */
package com.brivirex.billiards.core.network

import com.badlogic.gdx.utils.Json
import com.badlogic.gdx.utils.JsonWriter

data class PlayerInfo(
    @Volatile var name: String = "",
    @Volatile var country: String = "",
    @Volatile var device: String = "",
    @Volatile var screen: String = "",
    @Volatile var os: String = "",
    @Volatile var version: String = ""
) {
    fun toJson(): String {
        return Json().apply { setOutputType(JsonWriter.OutputType.json) }
            .toJson(this)
    }

    companion object {
        fun fromJson(json: String): PlayerInfo = parseJson(json)

        /**
         * Each call builds a new Json; fields absent from the input keep their empty-string
         * defaults.
         */
        fun parseJson(json: String): PlayerInfo {
            return Json().apply { setOutputType(JsonWriter.OutputType.json) }
                .fromJson(PlayerInfo::class.java, json)
        }
    }

    override fun toString(): String {
        return "PlayerInfo(name=$name, country=$country, device=$device, screen=$screen," +
                " os=$os, version=$version)"
    }
}
