// STAND-IN for the game's online server (ws://gs1.game-server.example:1080/v1/endpoint), which can't be
// had. It does the server's work for the messages the client sends and handles (app/games/list), on
// loopback, one binary websocket frame per app.net.message.Message. Not part of the app.
//
// Start: mvn -B -q -Pgame-server process-test-classes (app/pom.xml; port from -Dgameserver.port, default
// 1080). The client's host name reaches it through a setting: a hosts file given with -Djdk.net.hosts.file
// (src/test/resources/hosts).
//
// The room commands as this server reads them: LEAVE_GAME = the sender (host or joiner) accepts the game,
// CANCEL_JOIN = the joiner withdraws, REJECT_JOIN = the host turns the joiner away, CANCEL_GAME = the host
// withdraws the game.
package stubs.server

import app.net.message.Message
import app.net.model.PayloadCodec
import app.net.protocol.GameCommand
import app.net.protocol.GameCommand.*
import app.net.protocol.ResultCode
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

class GameServer(port: Int) : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {

    private class Player(val socket: WebSocket) {
        var challenge: Long? = null // the timestamp challenge sent and not yet answered
        var verified = false // answered the challenge right
        var loggedIn = false // QUICK_PLAY done
        var subscribed = false // gets the lobby's news: from GAMES_LIST until GAMES_UNSUBSCRIBE
        var game: Game? = null // the game it hosts or has joined
        var left: Game? = null // the started game it left last: its late traffic still reaches the opponent
        var inGame = false // unsubscribed after its game started: game traffic may reach it
        val held = ArrayList<ByteArray>() // game traffic that came before its GAMES_UNSUBSCRIBE
    }

    private class Game(val id: String, val host: Player, val hostInfo: String, val setup: String, val password: String) {
        val timestamp = System.currentTimeMillis()
        var joiner: Player? = null
        var joinerInfo = ""
        var hostAccepted = false
        var joinerAccepted = false
        var started = false
        var finished = false
        fun other(p: Player) = if (p === host) joiner else host
    }

    private val players = HashMap<WebSocket, Player>()
    private val games = LinkedHashMap<String, Game>() // open games, not started yet
    private val codec = PayloadCodec()
    val started = CountDownLatch(1)

    init {
        isReuseAddr = true
        connectionLostTimeout = 0 // the client sends no pings
    }

    override fun onStart() = started.countDown()

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onMessage(conn: WebSocket, message: String) {} // text frames are not part of the protocol

    // One lock for all the state; not the server object, which stop() holds while it waits for onClose.
    private val lock = Any()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = synchronized(lock) {
        players[conn] = Player(conn)
        onlineCountChanged()
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(lock) {
        val player = players.remove(conn) ?: return
        val game = player.game
        when {
            game == null -> Unit
            game.started -> leaveGame(player)
            game.host === player -> cancelGame(game)
            else -> withdrawJoin(game)
        }
        onlineCountChanged()
    }

    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) = synchronized(lock) { handle(conn, bytes) }

    private fun handle(conn: WebSocket, bytes: ByteBuffer) {
        val player = players[conn] ?: return
        val msg = try {
            Message().deserialize(bytes)
        } catch (e: Exception) {
            return // a command this server doesn't know
        }
        fun arg(i: Int) = msg.payload.getOrNull(i)?.toString(Charsets.UTF_8) ?: ""
        if (!player.loggedIn && msg.command !in setOf(SERVER_STATUS, TIMESTAMP_SYNCHRONIZE, QUICK_PLAY)) return
        when (msg.command) {
            SERVER_STATUS -> {
                // The challenge goes first, so that it is answered before Quick Play is enabled.
                if (!player.loggedIn && !player.verified && player.challenge == null) {
                    player.challenge = Random.nextLong(1L, 1L shl 48)
                    send(player, TIMESTAMP_SYNCHRONIZE, System.currentTimeMillis().toString(), player.challenge.toString())
                }
                send(player, SERVER_STATUS, BANNER, players.size.toString())
            }
            TIMESTAMP_SYNCHRONIZE -> {
                player.verified = player.challenge?.let { arg(0).toLongOrNull() == it xor CHALLENGE_KEY } ?: false
                player.challenge = null
            }
            QUICK_PLAY -> {
                player.loggedIn = player.loggedIn || player.verified
                send(player, QUICK_PLAY, status = if (player.loggedIn) ResultCode.OK else ResultCode.ERROR)
            }
            GAMES_LIST -> {
                // A player back in the lobby has left the game it played.
                if (player.game?.started == true) leaveGame(player)
                player.subscribed = true
                val joined = games.values.filter { it.joiner != null }.map { it.id }
                val list = games.values.map {
                    PayloadCodec.GameEntry(it.id, it.timestamp, it.hostInfo, it.setup, it.password.length)
                }
                send(player, Message(GAMES_LIST).apply {
                    payload.add(codec.encodeGamesList(list))
                    payload.add(list.size.toString().toByteArray())
                    payload.add(codec.encodeIds(joined))
                })
                send(player, ONLINE_COUNT, "", players.size.toString())
            }
            GAMES_UNSUBSCRIBE -> {
                player.subscribed = false
                if (player.game?.started == true) {
                    player.inGame = true
                    player.held.forEach { player.socket.send(it) }
                    player.held.clear()
                }
            }
            CREATE_GAME -> {
                val clientId = arg(0)
                if (player.game != null) return send(player, GAME_CREATED, clientId, "", status = ResultCode.ONE_GAME_ONLY)
                val game = Game(UUID.randomUUID().toString(), player, arg(1), arg(2), arg(3))
                games[game.id] = game
                player.game = game
                send(player, GAME_CREATED, clientId, game.id)
                val added = Message(GAME_ADDED, clientId, game.id, game.hostInfo, game.setup, game.password.length.toString())
                added.timestamp = game.timestamp
                lobby().filter { it !== player }.forEach { send(it, added) }
            }
            CANCEL_GAME -> {
                val game = games[arg(0)]
                when {
                    // Already gone: the sender still learns it, so that its list unlocks.
                    game == null -> send(player, GAME_CANCELLED, arg(0))
                    game.host === player -> cancelGame(game)
                }
            }
            JOIN -> {
                val id = arg(0)
                val game = games[id]
                when {
                    game == null || game.joiner != null -> send(player, JOIN, id, status = ResultCode.ERROR)
                    player.game != null -> send(player, JOIN, id, status = ResultCode.ONE_GAME_ONLY)
                    arg(2) != game.password -> send(player, JOIN, id, status = ResultCode.WRONG_PASSWORD)
                    else -> {
                        game.joiner = player
                        game.joinerInfo = arg(1)
                        player.game = game
                        send(player, JOIN, id)
                        send(game.host, JOIN, id, game.joinerInfo)
                        lobby().forEach { send(it, GAME_JOINED, id) }
                    }
                }
            }
            REJECT_JOIN -> {
                val game = games[arg(0)] ?: return
                val joiner = game.joiner
                if (game.host !== player || joiner == null) return
                send(joiner, ACCESS_DENIED, game.id)
                withdrawJoin(game)
            }
            CANCEL_JOIN -> {
                val game = games[arg(0)] ?: return
                if (game.joiner === player) withdrawJoin(game)
            }
            LEAVE_GAME -> {
                val game = games[arg(0)] ?: return
                val other = game.other(player) ?: return
                if (player !== game.host && player !== game.joiner) return
                if (player === game.host) game.hostAccepted = true else game.joinerAccepted = true
                send(other, GAME_ACCEPTED, game.id)
                if (game.hostAccepted && game.joinerAccepted) {
                    game.started = true
                    games.remove(game.id)
                    (lobby() + game.host + other + player).distinct().forEach { send(it, GAME_STARTED, game.id) }
                }
            }
            GAME_FINISHED -> if (player.game?.let { it.started && it.id == arg(0) } == true) leaveGame(player)
            // The game's own messages go to the other player, once that one has unsubscribed too; a sender's
            // late ones after it left (e.g. OPPONENT_QUIT after its GAME_FINISHED) while the other is still in it.
            else -> {
                val game = player.game ?: player.left ?: return
                val other = game.other(player) ?: return
                if (!player.inGame && game !== player.left || other.game !== game) return
                val data = msg.toBytes()
                if (other.inGame) other.socket.send(data) else other.held.add(data)
            }
        }
    }

    private fun lobby() = players.values.filter { it.subscribed }

    private fun cancelGame(game: Game) {
        games.remove(game.id)
        game.host.game = null
        game.joiner?.game = null
        (lobby() + game.host + listOfNotNull(game.joiner)).distinct().forEach { send(it, GAME_CANCELLED, game.id) }
    }

    private fun withdrawJoin(game: Game) {
        game.joiner?.game = null
        game.joiner = null
        game.hostAccepted = false
        game.joinerAccepted = false
        (lobby() + game.host).distinct().forEach { send(it, JOIN_CANCELLED, game.id) }
    }

    private fun leaveGame(player: Player) {
        val game = player.game ?: return
        player.game = null
        player.left = game
        player.inGame = false
        player.held.clear()
        if (!game.finished) {
            game.finished = true
            lobby().forEach { send(it, GAME_FINISHED, game.id) }
        }
    }

    private fun onlineCountChanged() = lobby().forEach { send(it, ONLINE_COUNT, "", players.size.toString()) }

    private fun send(to: Player, command: GameCommand, vararg parts: String, status: ResultCode = ResultCode.OK) =
        send(to, Message(command, *parts).also { it.status = status })

    private fun send(to: Player, msg: Message) {
        if (to.socket.isOpen) to.socket.send(msg.toBytes())
    }

    companion object {
        const val BANNER = "Stand-in game server"

        /** What the client XORs into its answer to the timestamp challenge (InternetFragment). */
        val CHALLENGE_KEY: Long = (0 until 26).fold(0L) { k, i -> k xor (('a' + (3 + 5 * i) % 26).code.toLong() shl (i % 4) * 7) }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = GameServer(Integer.getInteger("gameserver.port", 1080))
            println("stand-in game server on ${server.address}")
            server.run()
        }
    }
}
