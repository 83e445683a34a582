/*
 * Plays local pyramid matches on a real GameFragment whose libGDX loop is driven by a
 * RenderThread, and reaches into PyramidGame and BilliardTable to place balls, aim and read the
 * score. Changes are posted with Gdx.app.postRunnable so they run on the render thread, and
 * render.frames or framesUntil then advances that thread before anything is asserted. Each test
 * must call open() first, because it fills the lateinit fields. Path builds recorded events by
 * hand so that isPenalty can judge them without a shot.
 */
package app.network.jobs

import android.content.DialogInterface
import android.widget.TextView
import app.audio.PyramidMode
import app.game.GameScreenTest
import app.game.scene.BilliardTable
import app.game.scene.BilliardTable.State
import app.game.scene.model.PathEvent
import app.game.scene.model.PathEventType
import app.game.ui.GameFragment
import app.game.ui2.UiElement
import app.network.jobs.PyramidGame.Player
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Array
import com.brivirex.billiards.R
import com.brivirex.billiards.core.network.GameSetup
import gl.RenderThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The local match (issue 5) on the real game screen, engine and rules. */
@RunWith(RobolectricTestRunner::class)
class LocalMatchTest {
    lateinit var fragment: GameFragment
    lateinit var render: RenderThread
    lateinit var game: PyramidGame
    lateinit var engine: BilliardTable

    /** Setup: names A and B, P1 breaks; [rules] are timeout, rule 0, rule 1, rule 2. */
    fun open(time: Int = 60, duel: Boolean = false, rules: String = "0010"): GameSetup {
        val activity = Robolectric.buildActivity(GameScreenTest.Host::class.java).setup().get()
        // Each character of rules becomes one flag; the default "0010" turns on rule 1 only.
        val on = rules.map { it == '1' }
        val setup = GameSetup("A", "B", time, duel, true, on[0], on[1], on[2], on[3])
        // The exit callback does nothing, and the last argument is null.
        fragment = GameFragment({ _, _ -> }, PyramidMode.LOCAL_PYRAMID, setup, null)
        // commitNow attaches the fragment synchronously, so its libGDX app exists before the
        // render thread starts.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        render = RenderThread.start(fragment)
        // The game counts as ready once an input processor is installed; this waits up to 10 s of
        // frames.
        assertTrue(render.framesUntil({ Gdx.input.inputProcessor != null }, 10_000))
        render.frames(3)
        game = fragment.gameApp.gameControl as PyramidGame
        engine = game.engine as BilliardTable
        return setup
    }

    /** Strikes the selected ball from (x, y) at angle with power 0..4, as the power button and a pull do. */
    fun shoot(x: Float, y: Float, angle: Float, power: Float) {
        Gdx.app.postRunnable {
            // Power state, aim and touch-up run in one posted task, so no frame falls between
            // them.
            engine.enterPowerState()
            engine.setAim(x, y, angle, power)
            engine.touchUp(0, 0)
        }
        // One frame runs the posted shot and starts the balls rolling. The wait then lasts until
        // the table leaves ROLLING, and three more frames let the turn be scored.
        render.frames(1)
        assertTrue(render.framesUntil({ engine.state != State.ROLLING }, 20_000))
        render.frames(3)
    }

    /** Cue ball at (6.586, 1.586), ball [n] at (8, 3): a 45° shot drops n in the corner pocket. */
    fun pocket(n: Int) {
        Gdx.app.postRunnable {
            engine.moveBall(n, 8f, 3f)
            // The offset to ball n is (1.414, 1.414): exactly 45°, about 2 units long.
            engine.moveBall(0, 6.586f, 1.586f)
            engine.selectBall(0)
        }
        shoot(6.586f, 1.586f, 45f, 1.5f)
    }

    /** A soft shot into the near cushion that touches no ball: a rule 1 foul. */
    fun miss() {
        Gdx.app.postRunnable {
            engine.moveBall(0, -8f, -4f)
            engine.selectBall(0)
        }
        // Points straight down (-90°) at power 0.5 of 4.
        shoot(-8f, -4f, -90f, 0.5f)
    }

    /**
     * Throws if the game-over dialog has no header view.
     */
    fun header() = fragment.gameOverDialog.findViewById<TextView>(R.id.textViewHeader)!!.text.toString()

    @Test
    fun aLocalMatchIsPlayedToItsWinnerAndRestarted() {
        open()
        pocket(1)
        assertEquals(listOf(1), game.player1Balls)
        // Pocketing a ball keeps the turn.
        assertEquals(Player.PLAYER1, game.currentPlayer)
        miss()
        assertEquals(Player.PLAYER2, game.currentPlayer)
        // The foul hands the turn to PLAYER2 with the table in REMOVAL, where the opponent takes
        // one ball off the table.
        assertEquals(State.REMOVAL, engine.state)
        // The engine decides which ball goes: the one currently selected.
        val removed = engine.selectedBallNumber
        game.onWidgetClicked(UiElement.BUTTON_REMOVAL)
        render.frames(3)
        assertEquals(listOf(removed), game.player2Balls)
        assertFalse(engine.balls.any { it.number == removed })
        // Six more balls go straight into PLAYER2's pocket, so B's next pocketed ball is the
        // winning one.
        Gdx.app.postRunnable { listOf(2, 3, 4, 5, 6, 7).forEach { engine.takeBallFromTable(it); game.putBallInPocket(Player.PLAYER2, it) } }
        pocket(8)
        assertTrue(fragment.gameOverDialog.isShowing)
        assertEquals("B is winner!", header())
        fragment.restartDialog.show()
        fragment.restartDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        render.frames(5)
        assertEquals(0, game.player1Balls.size + game.player2Balls.size)
        // After the restart, all 16 balls (cue plus 15) are back on the table and the pockets are
        // empty.
        assertEquals(16, engine.balls.count())
        assertEquals(Player.PLAYER1, game.currentPlayer)
    }

    /** Path events as BilliardTable records them: a ball-ball contact gives one event per ball. */
    class Path {
        val events = Array<PathEvent>()
        /**
         * Records the contact from both balls' sides. bBorder marks only ball a's event as also
         * touching a cushion, and x places both events on one side of x = 0, which the rules use
         * to detect a crossing.
         */
        fun touch(a: Int, b: Int, bBorder: Int = -1, x: Float = 1f) = apply {
            events.add(PathEvent(PathEventType.BALL_TOUCHED).apply { ballNumber = a; touchedBallNumber = b; touchedBorderNumber = bBorder; position.set(x, 0f, 0f) })
            events.add(PathEvent(PathEventType.BALL_TOUCHED).apply { ballNumber = b; touchedBallNumber = a; touchedBorderNumber = -1; position.set(x, 0f, 0f) })
        }
        fun border(ball: Int, border: Int, x: Float = 1f) = apply {
            events.add(PathEvent(PathEventType.BORDER_TOUCHED).apply { ballNumber = ball; touchedBorderNumber = border; position.set(x, 0f, 0f) })
        }
    }

    @Test
    fun penaltyRulesJudgeTheRecordedPath() {
        // "0100" enables rule 0 only.
        val setup = open(rules = "0100")
        // By default the path is judged as the break with no ball pocketed in the shot.
        fun foul(path: Path, first: Boolean = true, pockets: Int = 0) = game.isPenalty(path.events, first, 0, pockets)
        // Rule 0 (break): two cushion balls without a crossing of x = 0 is a foul, with one it is not.
        assertTrue(foul(Path().touch(0, 1).border(1, 2).border(2, 3)))
        // Ball 1's cushions at x = -1 and then x = 1 count as a crossing.
        assertFalse(foul(Path().touch(0, 1).border(1, 2, -1f).border(2, 3).border(1, 3, 1f)))
        // Three different balls reach cushions, which rule 0 accepts.
        assertFalse(foul(Path().touch(0, 1).border(1, 2).border(2, 3).border(3, 5)))
        assertFalse(foul(Path().touch(0, 1).border(1, 2), pockets = 1))
        // The cue ball's own cushions do not count, and rule 0 judges the break only.
        assertTrue(foul(Path().touch(0, 1).border(0, 2).border(0, 3).border(1, 5)))
        assertFalse(foul(Path().border(0, 2), first = false))
        // Rule 1: no ball-ball contact is a foul even with a pocketed ball.
        setup.isPenaltyRule0 = false
        setup.isPenaltyRule1 = true
        assertTrue(foul(Path().border(0, 2), pockets = 1))
        assertFalse(foul(Path().touch(0, 1)))
        // Rule 2: each pattern after a contact passes; none passes only with a pocketed ball.
        setup.isPenaltyRule1 = false
        setup.isPenaltyRule2 = true
        assertTrue(foul(Path().touch(0, 1).border(1, 2)))
        assertFalse(foul(Path().touch(0, 1).border(1, 2), pockets = 1))
        assertFalse(foul(Path().touch(0, 1).border(1, 2).border(1, 3)))              // (2a) two cushions
        assertFalse(foul(Path().touch(0, 1).border(1, 2).touch(1, 3).border(3, 4)))  // (2b)
        assertFalse(foul(Path().touch(0, 1).border(1, 2).touch(1, 3, bBorder = 4)))  // (2c)
        assertFalse(foul(Path().touch(0, 1, x = -1f).border(1, 2, -1f).border(1, 2, 1f)))     // (4a) a cushion, then across
        assertFalse(foul(Path().touch(0, 1, x = -1f).border(1, 2, 1f)))              // (3a) crossed, then a cushion
        // Ball 1 stays on the x = -1 side and touches one cushion, which matches none of the
        // patterns.
        assertTrue(foul(Path().touch(0, 1, x = -1f).border(1, 2, -1f)))
    }

    @Test
    fun aFoulAgainstSevenBallsLosesAndReturnedBallsNeedAFreeSpot() {
        // Rule 1 on, so the miss() below is a foul.
        open(rules = "0010")
        Gdx.app.postRunnable { listOf(1, 2, 3, 4, 5, 6, 7).forEach { engine.takeBallFromTable(it); game.putBallInPocket(Player.PLAYER2, it) } }
        // A foul while B has seven balls ends the match in B's favour.
        miss()
        assertEquals("B is winner!", header())
        assertEquals(7, game.player2Balls.size)
        // Every spot on the y = 0 line taken: the ball stays in the pocket; one spot free: it returns there.
        Gdx.app.postRunnable {
            engine.takeBallFromTable(15)
            (0..14).forEach { engine.moveBall(it, -9.1f + 1.3f * it, 0f) }
            game.putBallInPocket(Player.PLAYER1, 15)
            game.setCurrentPlayer(Player.PLAYER1)
            // With no room on the line, ball 15 stays in PLAYER1's pocket.
            game.returnBallsFromPocket(1)
        }
        render.frames(1)
        assertEquals(listOf(15), game.player1Balls)
        Gdx.app.postRunnable {
            // Removing ball 11 (at x = 5.2) frees the space where ball 15 returns, at x = 5.
            engine.takeBallFromTable(11)
            game.returnBallsFromPocket(1)
        }
        render.frames(1)
        assertEquals(listOf<Int>(), game.player1Balls)
        assertEquals(5f, engine.balls.first { it.number == 15 }.pos.x, 0.01f)
    }

    @Test
    fun timeoutsPassTheTurnAndTheLagDecidesTheBreak() {
        // One second per shot, a duel, and the timeout penalty as the only rule.
        val setup = open(time = 1, duel = true, rules = "1000")
        // Lag: PLAYER1 lets ball 1 time out (score 20); PLAYER2 sends ball 2 off the far cushion and back.
        assertTrue(render.framesUntil({ game.currentPlayer == Player.PLAYER2 }, 10_000))
        shoot(-5f, -2.5f, 0f, 1.4f)
        // Scores 20 (untaken) and 10 + end x: the lower, PLAYER2, breaks.
        assertTrue(render.framesUntil({ engine.balls.count() == 16 }, 10_000))
        assertEquals(Player.PLAYER2, game.currentPlayer)
        // Timeout with its penalty on: a foul, so PLAYER1 removes a ball, the selected one when time runs out.
        assertTrue(render.framesUntil({ game.player1Balls.size == 1 }, 10_000))
        assertEquals(Player.PLAYER1, game.currentPlayer)
        // Without the penalty: the turn just passes.
        setup.isPenaltyTimeout = false
        assertTrue(render.framesUntil({ game.currentPlayer == Player.PLAYER2 }, 10_000))
        // Five more frames confirm the table is back in AIMING with no ball removed.
        render.frames(5)
        assertEquals(State.AIMING, engine.state)
        assertEquals(0, game.player2Balls.size)
    }
}
