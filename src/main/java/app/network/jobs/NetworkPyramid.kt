/*
 * Unlimited channels decouple the threads: engine listeners and the match logic only queue packets
 * on outgoingPackets, and the job launched with pumpOutgoingMessages runs on Dispatchers.IO.
 * restart launches the helper jobs in helperScope, and startGame then launches playMatch as
 * primaryJob. Two flags gate the engine listeners: aimStreaming while aiming, and frameStreaming
 * from the cue contact until the strike ends. The peer's frame packets wait in pendingPackets, and
 * resolveFrame reads them when the engine asks for replay frames. playerChangedChannel carries
 * each turn handoff into playMatch.
 */
package app.network.jobs

import app.game.scene.GameView
import app.game.scene.model.PathEvent
import app.game.ui2.UiElement
import app.game.ui2.UiListener
import app.net.message.Message
import app.net.message.RawMessage
import app.net.protocol.GameCommand
import app.net.session.MessageChannel
import app.network.jobs.PyramidGame.Player
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Array
import com.brivirex.billiards.core.network.GameSetup
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ktx.async.MainDispatcher

/**
 * The match between two devices. Each side runs this same class over its end of [connector]; the
 * server answers the client's START_DATA and so decides who starts. The side whose turn it is
 * strikes on its own engine and streams the aim, the frames of the roll, the pocketed balls and the
 * layout to the peer, which replays them on its engine. The rules are those of the local game:
 * the shooter judges its own shot and hands the turn over with CHANGE_PLAYER (true after a foul).
 * PLAYER1 is this side, PLAYER2 the peer, as the handoffs name them (playerName1 is the own name).
 */
class NetworkPyramid(
    @JvmField val platform: UiListener,
    engine: GameView,
    gameSetup: GameSetup,
    @JvmField val connector: MessageChannel,
) : PyramidGame(platform, engine, gameSetup) {

    /**
     * Used as the log tag in every Gdx.app.log call of this class.
     */
    val tag: String = NetworkPyramid::class.java.simpleName
    /**
     * Read once at construction; only the server sends START_GAME and the opening CHANGE_PLAYER in
     * startGame, and only the client sends START_DATA in restart.
     */
    val isServer = connector.getRole() == MessageChannel.Role.SERVER
    private val localPlayer = Player.PLAYER1
    private val remotePlayer = Player.PLAYER2

    /** The table actions of the network jobs, done on [engine]. */
    inner class Table {
        /** Selects [ball] as the cue ball. */
        fun selectBall(ball: Int) {
            engine.selectBall(ball)
        }

        /** Shows the selected ball with its cue (aiming state). */
        fun refresh() = engine.enterAimingState()

        /** Hands the balls to the replay of the peer's frames. */
        fun startReplay() = engine.enterSynchronizingState()

        fun setAim(ball: Int, angle: Float, thickness: Float) {
            // A ball number that is not on the table returns before anything is selected, so aim
            // data for a ball already gone is dropped.
            val pos = engine.balls.firstOrNull { it.number == ball }?.pos ?: return
            engine.selectBall(ball)
            engine.setAim(pos.x, pos.y, angle, thickness)
        }

        /** Takes the ball off the table. */
        fun removeBall(ball: Int) {
            engine.takeBallFromTable(ball)
        }

        fun setBalls(balls: Iterable<GameView.BallData>) = engine.setBalls(balls)

        /** Lays the table out as [balls]: balls not listed leave it, listed ones leave the pockets. */
        fun setBallStates(balls: Iterable<GameView.BallData>) {
            val numbers = balls.map { it.number }
            engine.balls.map { it.number }.filter { it !in numbers }.forEach { engine.takeBallFromTable(it) }
            for (ball in balls) {
                engine.moveBall(ball.number, ball.pos.x, ball.pos.y)
                // remove returns true only if the ball was in that set, so a box count is sent
                // only when it changes; if ball 5 is in player2Balls, it leaves the set and
                // BALL_BOX_RIGHT shows the smaller size.
                if (player1Balls.remove(ball.number)) platform.setBallCount(UiElement.BALL_BOX_LEFT, player1Balls.size)
                if (player2Balls.remove(ball.number)) platform.setBallCount(UiElement.BALL_BOX_RIGHT, player2Balls.size)
            }
            engine.setBalls(balls)
        }

        fun snapshot(): Array<PathEvent> = engine.pathBuffer
    }

    @JvmField val table = Table()

    /** The lag score of one strike. */
    inner class Scoring {
        fun calculate(pathEvents: Array<PathEvent>, ballNumber: Int): Float = penaltyRules.calculateMaxDistance(pathEvents, ballNumber)
    }

    val scoring = Scoring()

    /** The peer's cue at the start of its strike. */
    inner class Aiming {
        fun setPower(power: Float) = effects.playCue(power)
    }

    val aiming = Aiming()

    /** Gaps between the AIMING packets of one strike, in ms. */
    class SyncTimer {
        var lastArrivalTime = 0L
        // The starting values ensure any real gap is below minimum and any positive gap is above
        // maximum.
        var minimum = Float.MAX_VALUE
        var average = 0f
        var maximum = 0f
        override fun toString() = "SyncTimer(min=$minimum, avg=$average, max=$maximum)"
    }

    val syncTimer = SyncTimer()

    /**
     * With unlimited capacity, offer on an open channel never fails, so render-thread listeners
     * queue packets without suspending.
     */
    val incomingPackets = Channel<Message>(Channel.UNLIMITED)
    val outgoingPackets = Channel<Message>(Channel.UNLIMITED)
    /**
     * Each value is one turn handoff: true means the previous shot was a foul, as playMatch reads
     * it.
     */
    val playerChangedChannel = Channel<Boolean>(Channel.UNLIMITED)

    /** The render thread runs the dispatcher, the duel and the match. */
    val helperScope = CoroutineScope(MainDispatcher + SupervisorJob())
    /**
     * The running playMatch coroutine; onGameOver cancels it.
     */
    var primaryJob: Job? = null
    /**
     * Kept separately so onExit can wait for its cancellation to finish before sending
     * OPPONENT_QUIT straight to the connector.
     */
    private var pumpJob: Job? = null

    var duelScore = 0f
    var savedDuelScore = 0f

    /**
     * Volatile so that a write from one thread is seen by coroutines on the IO dispatcher and the
     * render thread.
     */
    @Volatile
    var gameOver = false
    val isOpponentCheckDisabled get() = gameOver

    /**
     * Nanosecond time of the last call to checkOpponentTimeout.
     */
    @Volatile
    var lastTickTime = System.nanoTime()

    @JvmField var aimingTime = 0f
    /**
     * The peer's frame packets awaiting replay; resolveFrame reads the head, and
     * handleStrikeFinished polls until the list is empty.
     */
    @JvmField val pendingPackets: MutableList<RawMessage> = LinkedList()

    /** Ball-ball hits (pair key to power) and border hits (ball to power) since the last frame sent. */
    @JvmField val ballTimers: MutableMap<String, Float> = HashMap()
    @JvmField val pocketTimers: MutableMap<Int, Float> = HashMap()

    /**
     * Null while the engine has no ball selected.
     */
    val selectedBall: Int? get() = engine.selectedBallNumber

    /** While true the local aim goes to the peer; from the cue contact on, the frames do. */
    private var aimStreaming = false
    private var frameStreaming = false
    /**
     * The ball last announced with AIMING_CHANGED; it is reset to null for each strike, so the
     * first aim of a strike always announces its ball.
     */
    private var sentBall: Int? = null
    /**
     * Balls pocketed while frames stream; after STRIKE_MADE they are sent as REMOVE_BALL packets.
     */
    private val pocketedInStrike = LinkedList<Int>()
    /**
     * Makes pause and resume idempotent: a second pause or resume in a row does nothing.
     */
    private var paused = false

    /**
     * Every callback while aiming sends AIMING_SYNC with x, y, angle and cue shift, preceded by
     * AIMING_CHANGED only when the selection differs from sentBall; three updates on ball 3 send
     * one AIMING_CHANGED and three AIMING_SYNC packets.
     */
    private val aimListener = GameView.AimingListener { data ->
        if (aimStreaming) {
            val ball = selectedBall
            if (ball != null && ball != sentBall) {
                sentBall = ball
                send(GameCommand.AIMING_CHANGED) { writeInt(ball) }
            }
            send(GameCommand.AIMING_SYNC) {
                writeFloat(data.x); writeFloat(data.y); writeFloat(data.angle); writeFloat(data.cueShiftOffset)
            }
        }
    }
    /**
     * Acts once per strike: the aimStreaming guard makes later calls do nothing until streamStrike
     * reopens it. It then switches to frame streaming and empties both hit maps so they hold only
     * this strike's hits.
     */
    private val shotListener = GameView.ShotListener { power ->
        if (aimStreaming) {
            aimStreaming = false
            frameStreaming = true
            // Locked, as is every other access to these maps in this class.
            synchronized(ballTimers) { ballTimers.clear() }
            synchronized(pocketTimers) { pocketTimers.clear() }
            send(GameCommand.AIMING_STARTED) { writeFloat(power) }
        }
    }
    private val frameListener = GameView.FrameListener { time, balls ->
        if (frameStreaming) outgoingPackets.offer(packet(GameCommand.AIMING, StateWriter(time, this, balls)))
    }
    private val hitListener = GameView.CollisionListener { pair, power ->
        if (frameStreaming) synchronized(ballTimers) { ballTimers[pair] = power }
    }
    private val borderHitListener = GameView.BorderListener { ball, power ->
        if (frameStreaming) synchronized(pocketTimers) { pocketTimers[ball] = power }
    }
    private val pocketListener = GameView.PocketListener { ball ->
        if (frameStreaming) pocketedInStrike.add(ball)
    }
    /**
     * Hooked to the game's own pocket listeners, not the engine's, so every ball the rules pocket
     * is sent as REMOVE_BALL whatever the streaming flags are.
     */
    private val removalSender = PyramidGame.BallPocketedListener { ball -> send(GameCommand.REMOVE_BALL) { writeInt(ball) } }
    /**
     * Ticks reach the peer only while this side is aiming or removing a ball.
     */
    private val timerSender = RoundTimer.TickListener { seconds ->
        if (aimStreaming || removing) send(GameCommand.RECEIVE_TIMER_SYNC) { writeInt(seconds) }
    }
    /**
     * True only while awaitBallRemoval runs in playMatch, so timer ticks keep going to the peer
     * during that time.
     */
    private var removing = false

    init {
        engine.aimListeners.add(aimListener)
        engine.shotListeners.add(shotListener)
        engine.frameListeners.add(frameListener)
        engine.collisionListeners.add(hitListener)
        engine.borderListeners.add(borderHitListener)
        engine.pocketListeners.add(pocketListener)
        pocketListeners.add(removalSender)
        timer.tickListeners.add(timerSender)
        // The engine pulls each replay frame through resolveFrame.
        engine.setShotResolver(::resolveFrame)
    }

    /** Replays the next frame packet of the peer's strike; called by the engine once per frame. */
    private fun resolveFrame(step: Float): GameView.FrameSynchronizingData {
        // This default result is returned unchanged when no packet is waiting.
        val state = GameView.FrameSynchronizingData(emptyList<GameView.BallData>(), 1f, 0)
        val packet = pendingPackets.firstOrNull() ?: return state
        // A mutable box, so FrameReader can change the flag the caller holds.
        val pending = kotlin.jvm.internal.Ref.BooleanRef().apply { element = true }
        packet.payloadBytes?.let { bytes ->
            DataInputStream(ByteArrayInputStream(bytes)).use { FrameReader(state, this, step, packet, pending).invoke(it) }
        } ?: pendingPackets.remove(packet)
        return state
    }

    /**
     * use closes the DataOutputStream, which flushes it before the bytes are taken.
     */
    private fun packet(command: GameCommand, writer: (DataOutputStream) -> Unit): RawMessage {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use(writer)
        return RawMessage(command, bytes.toByteArray())
    }

    /**
     * Always queues on outgoingPackets; this path never writes to the connector directly.
     */
    private fun send(command: GameCommand, writer: DataOutputStream.() -> Unit) {
        outgoingPackets.offer(packet(command) { it.writer() })
    }

    private fun launchJob(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit) =
        helperScope.launch(context) { with(NetworkJobCoroutine(block, this@NetworkPyramid)) { run() } }

    /** Starts the network jobs; the client then asks the server to start the match. */
    override fun restart() {
        Gdx.app.log(tag, "restart: isServer=$isServer")
        launchJob(Dispatchers.IO) { with(HelperJobsCoroutine(this@NetworkPyramid)) { run() } }
        launchJob(EmptyCoroutineContext) { handleHelperMessages(this) }
        pumpJob = launchJob(Dispatchers.IO) { pumpOutgoingMessages(this) }
        launchJob(Dispatchers.IO) { sendPings(this) }
        // Only the client queues START_DATA; the pump was launched just before, and the unlimited
        // channel holds the packet until the pump sends it.
        if (!isServer) outgoingPackets.offer(RawMessage(GameCommand.START_DATA, null))
    }

    override fun pause() {
        Gdx.app.log(tag, "pause")
        if (!paused) {
            paused = true
            engine.pause()
            timer.timer.stop()
            // The engine and the round timer stop together, and the paused dialog is shown; resume
            // restarts both but does not dismiss the dialog.
            platform.setData(UiElement.DIALOG_PAUSED, null)
        }
    }

    override fun resume() {
        Gdx.app.log(tag, "resume")
        if (paused) {
            paused = false
            engine.resume()
            timer.timer.start()
        }
    }

    /** Tells the peer this player left, unless the game is already over. */
    override fun onExit() {
        // Children are cancelled first so no job queues more packets; runBlocking then blocks this
        // thread until the pump has stopped, so the pump is no longer running when OPPONENT_QUIT
        // is sent directly.
        helperScope.coroutineContext.cancelChildren()
        runBlocking { pumpJob?.cancelAndJoin() }
        if (!gameOver) {
            gameOver = true
            // runCatching absorbs a failing send, such as on a closed connection, so the exit
            // still completes.
            runCatching { connector.sendMessage(RawMessage(GameCommand.OPPONENT_QUIT, null)) }
        }
    }

    override fun dispose() {
        Gdx.app.log(tag, "dispose")
        // The listeners are detached only after onExit has stopped the jobs and sent any
        // OPPONENT_QUIT.
        onExit()
        engine.aimListeners.remove(aimListener)
        engine.shotListeners.remove(shotListener)
        engine.frameListeners.remove(frameListener)
        engine.collisionListeners.remove(hitListener)
        engine.borderListeners.remove(borderHitListener)
        engine.pocketListeners.remove(pocketListener)
        timer.tickListeners.remove(timerSender)
        super.dispose()
    }

    /**
     * Suspends until a handoff arrives; each value is received exactly once.
     */
    suspend fun waitUntilPlayerChanged(): Boolean = playerChangedChannel.receive()

    /**
     * true marks a foul and false a plain turn change, the meaning playMatch gives to the value.
     */
    fun sendChangePlayer(change: Boolean) = send(GameCommand.CHANGE_PLAYER) { writeBoolean(change) }

    fun switchTurn(enable: Boolean) {
        engine.setAimingEnabled(enable)
        setButtonsEnabled(enable)
    }

    /** One lag strike (power only) with its stream; true when the balls stopped, false on timeout. */
    suspend fun awaitRound(): Boolean {
        // streamStrike has already sent STRIKE_MADE and the removals, so the BALLS_DATA sent next
        // gives the peer the layout after the shot.
        val shot = streamStrike { awaitPowerShot() }
        sendBallsState()
        return shot
    }

    /**
     * The finally closes both streams even if await throws or is cancelled, so the listeners stop
     * sending; STRIKE_MADE and the REMOVE_BALL packets follow only on a normal return.
     */
    private suspend fun streamStrike(await: suspend () -> Boolean): Boolean {
        switchTurn(enable = true)
        sendBallsState()
        sentBall = null
        pocketedInStrike.clear()
        aimStreaming = true
        val shot = try {
            await()
        } finally {
            aimStreaming = false
            frameStreaming = false
        }
        send(GameCommand.STRIKE_MADE) {}
        // One packet per ball, in pocketing order; pocketing 7 and then 2 sends REMOVE_BALL 7 and
        // then REMOVE_BALL 2.
        pocketedInStrike.forEach { ball -> send(GameCommand.REMOVE_BALL) { writeInt(ball) } }
        return shot
    }

    /** Racks the balls; [isPlayer1] tells whether this side breaks. The server starts the client. */
    fun startGame(isPlayer1: Boolean) {
        Gdx.app.log(tag, "startGame: $isPlayer1")
        // START_GAME is queued before the table is reset and racked; input then stays locked until
        // playMatch opens a strike.
        if (isServer) outgoingPackets.offer(RawMessage(GameCommand.START_GAME, null))
        reset()
        placeRackBalls()
        engine.selectBall(0)
        setCurrentPlayer(if (isPlayer1) localPlayer else remotePlayer)
        switchTurn(enable = false)
        // When the server does not break, it sends a non-foul handoff to the client, whose turn
        // comes first.
        if (isServer && !isPlayer1) sendChangePlayer(change = false)
        // Launched in helperScope, so onGameOver can cancel it alone and stopMatch along with the
        // other jobs.
        primaryJob = helperScope.launch { playMatch(isPlayer1) }
    }

    private suspend fun playMatch(breaks: Boolean) {
        var myTurn = breaks
        while (!gameOver) {
            // While the peer has the turn, this side waits for the peer's handoff and then takes
            // the turn.
            if (!myTurn) {
                val foul = waitUntilPlayerChanged()
                myTurn = true
                setCurrentPlayer(localPlayer)
                if (foul) {
                    // After the peer's foul this side gains one ball; if that ball would already
                    // win, the match ends with no strike. For example, if isWinningBallCount
                    // accepts 8 and the player holds 7, then 7 + 1 ends the match.
                    if (isWinningBallCount(getCurrentPlayerBallCount() + 1)) {
                        onGameOver(gameThread = false)
                        return
                    }
                    // removing keeps timer ticks flowing to the peer; the finally clears it even
                    // if the job is cancelled.
                    removing = true
                    try {
                        awaitBallRemoval()
                    } finally {
                        removing = false
                    }
                }
            }
            val hasShot = streamStrike { awaitAimedShot() }
            // A timed-out aim counts as zero pocketed balls.
            val pocketedBalls = if (hasShot) engine.pocketedBallCount else 0
            val hasScratch = hasShot &&
                isPenalty(engine.pathBuffer, player1Strikes + player2Strikes == 1, engine.lastShotBallNumber, pocketedBalls)
            // A timeout is a foul only when the setup's isPenaltyTimeout is set.
            val isFoul = hasScratch || (!hasShot && gameSetup.isPenaltyTimeout)
            // On a scratch, the balls just pocketed go back onto the table before the layout is
            // sent.
            if (hasScratch && pocketedBalls > 0) returnBallsFromPocket(pocketedBalls)
            sendBallsState()
            // The win is checked after every strike, so a winning pocket ends the match on the
            // same turn.
            if (isWinningBallCount(getCurrentPlayerBallCount())) {
                onGameOver(gameThread = false)
                return
            }
            // The turn passes on a foul or an empty strike; two balls pocketed without a scratch
            // keep the turn, and the loop strikes again.
            if (isFoul || pocketedBalls == 0) {
                switchTurn(enable = false)
                setCurrentPlayer(remotePlayer)
                sendChangePlayer(change = isFoul)
                myTurn = false
            }
        }
    }

    /** Ends the match and names the winner, the current player; sent to the peer unless it came from there. */
    fun onGameOver(gameThread: Boolean) {
        Gdx.app.log(tag, "onGameOver: $gameThread")
        gameOver = true
        // When gameThread is true the GAME_OVER came from the peer, so it is not sent back.
        if (!gameThread) outgoingPackets.offer(RawMessage(GameCommand.GAME_OVER, null))
        primaryJob?.cancel()
        timer.stop()
        engine.enterUndefinedState()
        switchTurn(enable = false)
        // PLAYER1 maps to playerName1; any other player maps to playerName2.
        val name = if (currentPlayer == Player.PLAYER1) gameSetup.playerName1 else gameSetup.playerName2
        platform.setData(UiElement.DIALOG_GAME_OVER, arrayOf("$name is winner!"))
    }

    /** The peer's side of the strike is over: waits for its replay to end, then leaves the replay. */
    suspend fun handleStrikeFinished() {
        // Polls every 16 ms, about one frame at 60 fps, until no frame of the peer's strike is
        // left to replay.
        while (pendingPackets.isNotEmpty()) delay(16)
        engine.enterUndefinedState()
        // The peer's strike counts here too, so rule 0 judges only the match's first strike.
        if (currentPlayer == Player.PLAYER1) player1Strikes++ else player2Strikes++
    }

    fun sendBallsState() {
        // Copied into a list before the packet is built, so the layout written is the one at this
        // moment.
        val balls = engine.balls.toList()
        send(GameCommand.BALLS_DATA) { writeBallStates(this@NetworkPyramid, this, balls) }
    }

    fun sendAimingState(aimingStatus: Boolean) {
        send(GameCommand.AIMING_STATUS) {
            // The payload is an int, 1 or 0, followed by the current aim angle as a float.
            writeInt(if (aimingStatus) 1 else 0)
            writeFloat(engine.aimingData.angle)
        }
    }

    fun handleAimingChanged(raw: RawMessage) {
        // With no payload, the selection is kept and only the cue is redrawn.
        raw.payloadBytes?.let { bytes -> DataInputStream(ByteArrayInputStream(bytes)).use { table.selectBall(it.readInt()) } }
        table.refresh()
    }

    fun applyAimingSync(raw: RawMessage) {
        raw.payloadBytes?.let { bytes ->
            DataInputStream(ByteArrayInputStream(bytes)).use {
                // refresh comes first so the engine is in its aiming state; the four floats are
                // read in the order aimListener writes them: x, y, angle, cue shift.
                table.refresh()
                engine.setAim(it.readFloat(), it.readFloat(), it.readFloat(), it.readFloat())
            }
        }
    }

    /**
     * Returns the number only if such a ball is still on the table, and null otherwise; a null
     * input gives null.
     */
    fun findBall(ball: Int?): Number? = ball?.takeIf { n -> engine.balls.any { it.number == n } }

    /** Credits [ball], taken off the table by the peer, to the current player. */
    fun applyBall(selected: Int?, ball: Int) {
        Gdx.app.log(tag, "applyBall: $ball, selected $selected")
        // The ball is credited to currentPlayer whatever selected holds; selected only appears in
        // the log line.
        putBallInPocket(currentPlayer, ball)
        effects.playPocket()
    }

    /** Any message from the peer: it is alive, so the waiting dialog goes. */
    fun checkOpponentTimeout() {
        val now = System.nanoTime()
        // 7 000 000 000 ns is 7 s, and every call restarts the measurement; calls at 0 s and 9 s
        // dismiss the dialog, while calls at 0 s and 5 s do not.
        if (now - lastTickTime > 7_000_000_000L) platform.dismissDialog(UiElement.DIALOG_WAITING_OPPONENT)
        lastTickTime = now
    }

    fun onTimerSync(seconds: Int) {
        platform.setShown(UiElement.LABEL_TIMER, true)
        // padStart gives at least two digits: 5 shows as 05, and 120 stays 120.
        platform.setText(UiElement.LABEL_TIMER, seconds.toString().padStart(2, '0'))
    }

    private fun stopMatch() {
        // gameOver is set first, so a later onExit sends no OPPONENT_QUIT and onDisconnected
        // returns early.
        gameOver = true
        helperScope.coroutineContext.cancelChildren()
        timer.stop()
        switchTurn(enable = false)
    }

    fun onOpponentLeftGame() {
        Gdx.app.log(tag, "onOpponentLeftGame")
        stopMatch()
        platform.setData(UiElement.DIALOG_OPPONENT_LEFT_GAME, null)
    }

    fun onDisconnected() {
        Gdx.app.log(tag, "onDisconnected: gameOver=$gameOver")
        // Once the match is over, whether by a normal end or because the opponent left, no
        // disconnect dialog is shown.
        if (gameOver) return
        stopMatch()
        platform.setData(UiElement.DIALOG_DISCONNECTED, null)
    }

    /**
     * Reads what writeBallStates writes, in the same order; each ball is an int and seven floats,
     * so 2 balls take 4 + 2 × 32 = 68 bytes.
     */
    fun readBallStates(input: DataInputStream): List<GameView.BallData> = List(input.readInt()) {
        GameView.BallData(
            input.readInt(),
            Vector3(input.readFloat(), input.readFloat(), input.readFloat()),
            Quaternion(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat()),
        )
    }

    companion object {
        /**
         * A static form for Java callers; it only forwards to the member readBallStates.
         */
        @JvmStatic
        fun readBallStates(session: NetworkPyramid, input: DataInputStream): Iterable<GameView.BallData> =
            session.readBallStates(input)

        /** Count, then per ball its number, position (x, y, z) and rotation (x, y, z, w). */
        @JvmStatic
        fun writeBallStates(session: NetworkPyramid, out: DataOutputStream, balls: Iterable<GameView.BallData>) {
            // Copied once, so the count written always equals the number of balls written after
            // it.
            val list = balls.toList()
            out.writeInt(list.size)
            for (ball in list) {
                out.writeInt(ball.number)
                out.writeFloat(ball.pos.x); out.writeFloat(ball.pos.y); out.writeFloat(ball.pos.z)
                out.writeFloat(ball.rot.x); out.writeFloat(ball.rot.y); out.writeFloat(ball.rot.z); out.writeFloat(ball.rot.w)
            }
        }
    }
}
