/*
 * Packs a games list or an id list into a byte blob and back; every string goes through the
 * private writeText and readText helpers. The games blob stores no count, so decodeGamesList must
 * be given one. decodeIds instead reads until the bytes run out.
 */
package app.net.model

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * The two blobs of a GAMES_LIST message, shared by the client and the server. Layout (big-endian):
 * games: per game the gameId, an int64 timestamp, the creator's PlayerInfo JSON, the GameSetup
 * JSON and an int32 password length; ids: one id after another up to the end. Each text is an
 * int32 length and its UTF-8 bytes.
 */
class PayloadCodec {

    class GameEntry(
        val gameId: String,
        val timestamp: Long,
        val hostInfo: String,
        val gameSetup: String,
        val passwordLength: Int,
    )

    /**
     * An empty list gives an empty array; one game with id "g1" and host and setup "{}" takes 6 +
     * 8 + 6 + 6 + 4 = 30 bytes.
     */
    fun encodeGamesList(games: List<GameEntry>): ByteArray = write { out ->
        for (game in games) {
            out.writeText(game.gameId)
            out.writeLong(game.timestamp)
            out.writeText(game.hostInfo)
            out.writeText(game.gameSetup)
            out.writeInt(game.passwordLength)
        }
    }

    /**
     * count must equal the number of encoded games: a larger value throws EOFException, and a
     * smaller one leaves the trailing bytes unread.
     */
    fun decodeGamesList(data: ByteArray, count: Int): List<GameEntry> =
        DataInputStream(ByteArrayInputStream(data)).use { input ->
            List(count) {
                GameEntry(input.readText(), input.readLong(), input.readText(), input.readText(), input.readInt())
            }
        }

    fun encodeIds(ids: List<String>): ByteArray = write { out -> ids.forEach { out.writeText(it) } }

    fun decodeIds(data: ByteArray): List<String> =
        DataInputStream(ByteArrayInputStream(data)).use { input ->
            val ids = ArrayList<String>()
            // On a ByteArrayInputStream, available() is exactly the number of unread bytes, so the
            // loop stops at the end; a cut-off final id throws EOFException.
            while (input.available() > 0) ids.add(input.readText())
            ids
        }

    private fun write(block: (DataOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).use(block) }.toByteArray()

    private fun DataOutputStream.writeText(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The length counts bytes, not characters: "é" is written as length 2.
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readText(): String {
        val bytes = ByteArray(readInt())
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
