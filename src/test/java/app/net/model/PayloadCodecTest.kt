/*
 * Sends a GAMES_LIST Message with three payload parts through toBytes and fromBytes, then decodes
 * the parts with PayloadCodec. The second part holds the entry count as decimal text, which
 * decodeGamesList needs in order to read the first part. The third part is an id list, which is
 * also checked for the empty case.
 */
package app.net.model

import app.net.message.Message
import app.net.protocol.GameCommand
import app.net.protocol.ResultCode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The bytes a websocket frame carries: a Message, and the GAMES_LIST blobs inside it. */
class PayloadCodecTest {

    @Test
    fun gamesListMessageRoundTripsThroughBothLayouts() {
        val codec = PayloadCodec()
        // The Cyrillic name exercises multi-byte UTF-8. 1 shl 40 = 1099511627776 exceeds the Int
        // range, so the timestamp must survive as 64 bits.
        val games = listOf(
            PayloadCodec.GameEntry("g1", 5L, """{"name":"Анна"}""", "{}", 0),
            PayloadCodec.GameEntry("g2", 1L shl 40, "{}", """{"timeLimit":30}""", 4),
        )
        val sent = Message(GameCommand.GAMES_LIST).apply {
            // A non-default status and the sender's timestamp are checked to show that header
            // fields survive alongside the payload.
            status = ResultCode.WRONG_PASSWORD
            payload.add(codec.encodeGamesList(games))
            payload.add("2".toByteArray())
            payload.add(codec.encodeIds(listOf("g2")))
        }
        val got = Message().fromBytes(sent.toBytes())
        assertEquals(GameCommand.GAMES_LIST, got.command)
        assertEquals(ResultCode.WRONG_PASSWORD, got.status)
        assertEquals(sent.timestamp, got.timestamp)
        assertArrayEquals(sent.payload[1], got.payload[1])
        val decoded = codec.decodeGamesList(got.payload[0], String(got.payload[1]).toInt())
        assertEquals(games.map { listOf(it.gameId, it.timestamp, it.hostInfo, it.gameSetup, it.passwordLength) },
            decoded.map { listOf(it.gameId, it.timestamp, it.hostInfo, it.gameSetup, it.passwordLength) })
        assertEquals(listOf("g2"), codec.decodeIds(got.payload[2]))
        assertEquals(emptyList<String>(), codec.decodeIds(codec.encodeIds(emptyList())))
    }
}
