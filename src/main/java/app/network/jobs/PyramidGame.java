/*
 * Holds the turn flow and rules of a billiards game over a GameView engine, a UiListener and a
 * RoundTimer, and leaves pause, resume and exit to subclasses. The constructor hooks sound and
 * pocketing handlers into the engine and timer-label updates into the timer, and dispose removes
 * those same instances. Each turn phase is an await method that registers one-shot listeners in
 * the motionListener, strikeEndListener, endTurnListener or removalListener fields and starts the
 * timer. It resumes when the engine or the timer reports the end, after finishStrike or
 * finishRemoval has unregistered those listeners. Pocketed balls live in two per-player lists that
 * drive the ball-box counters.
 */
package app.network.jobs;

import app.audio.SoundEffects;
import app.game.scene.GameView;
import app.game.scene.GameView.StopListener;
import app.game.scene.GameView.PocketListener;
import app.game.scene.GameView.CollisionListener;
import app.game.scene.GameView.ShotListener;
import app.game.scene.GameView.BorderListener;
import app.game.scene.model.BallSet;
import app.game.scene.model.PathEvent;
import app.game.scene.model.PathEventType;
import app.game.ui2.GameControl;
import app.game.ui2.UiElement;
import app.game.ui2.UiListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.brivirex.billiards.core.network.GameSetup;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;
import ktx.async.KtxAsync;
import app.util.CoroutineUtilsKt;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class PyramidGame implements GameControl, Disposable {
  /**
   * Simple name of the runtime class, so a subclass logs under its own name.
   */
  public final String logTag;
  public final UiListener platformControl;
  public final GameView engine;
  /**
   * Player whose turn it is; pocketed and removed balls and strike counts are credited to this
   * player. Assigning it directly, as the constructor does, skips the label highlighting that
   * setCurrentPlayer performs.
   */
  public Player currentPlayer;
  /**
   * Set to the table width by reset, together with player2LagScore; nothing else in this class
   * reads or writes either score.
   */
  public float player1LagScore;
  public final SoundEffects effects;
  public final PathEventQueries penaltyRules;
  /**
   * Ball numbers pocketed by player 1, in pocketing order. takeBallFromPocket removes from the
   * end, so balls come back last in, first out; the list size is what the left ball box shows.
   */
  public final LinkedList<Integer> player1Balls;
  public final LinkedList<Integer> player2Balls;
  /**
   * Told about every ball that removeSelectedBall pockets. awaitBallRemoval adds a temporary entry
   * here and finishRemoval takes it out; dispose clears the list.
   */
  public List<BallPocketedListener> pocketListeners;
  /**
   * Told the ball number and x of every ball that returnBallsFromPocket puts back on the table.
   */
  public List<BallPlacedListener> placementListeners;
  /**
   * Turn timer built with the setup's time limit. Its tick, start and stop events drive the timer
   * label, and its finish event ends a pending await.
   */
  public final RoundTimer timer;
  public final RoundTimer.TickListener timerTickListener;
  public final RoundTimer.StartListener timerStartListener;
  public final RoundTimer.StopListener timerStopListener;
  /**
   * Strikes per player: finishStrike adds one for the current player on every call, and reset
   * zeroes both.
   */
  public int player1Strikes, player2Strikes;

  /**
   * Listeners of the await in progress, kept so that finishStrike or finishRemoval can unregister
   * exactly those objects; null when nothing is pending. endTurnListener is shared by the shot
   * awaits and the removal await.
   */
  public ShotListener motionListener;
  public StopListener strikeEndListener;
  public RoundTimer.FinishListener endTurnListener;
  public BallPocketedListener removalListener;
  /**
   * Created once in the constructor and kept in fields so that dispose removes the same instances
   * it registered.
   */
  public final PocketListener ballPocketedListener;
  public final CollisionListener collisionListener;
  public final BorderListener borderListener;
  public final GameSetup gameSetup;
  public float player2LagScore;

  public interface BallPocketedListener {
    void onBallRemoved(final int ball);
  }

  public interface BallPlacedListener {
    void onBallPlaced(final int ball, final float x);
  }

  public enum Player {
    PLAYER1, PLAYER2
  }

  public PyramidGame(final UiListener platformControl, final GameView engine,
      final GameSetup gameSetup) {
    this.platformControl = platformControl;
    this.engine = engine;
    this.gameSetup = gameSetup;
    this.logTag = getClass().getSimpleName();
    // Assigned directly rather than through setCurrentPlayer, so construction does not touch the
    // label highlights.
    this.currentPlayer = Player.PLAYER1;
    this.effects = new SoundEffects();
    this.penaltyRules = new PathEventQueries();
    this.player1Balls = new LinkedList<Integer>();
    this.player2Balls = new LinkedList<Integer>();
    this.pocketListeners = new LinkedList<BallPocketedListener>();
    this.placementListeners = new LinkedList<BallPlacedListener>();
    this.timer = new RoundTimer(gameSetup.getTimeLimit());
    this.timerTickListener = new RoundTimer.TickListener() {
      @Override
      public void onTick(final int seconds) {
        PyramidGame.this.updateTimerLabel(seconds);
      }
    };
    this.timerStartListener = new RoundTimer.StartListener() {
      @Override
      public void onStart() {
        PyramidGame.this.platformControl.setShown(UiElement.LABEL_TIMER, true);
      }
    };
    this.timerStopListener = new RoundTimer.StopListener() {
      @Override
      public void onStop() {
        PyramidGame.this.platformControl.setShown(UiElement.LABEL_TIMER, false);
      }
    };
    this.ballPocketedListener = new PocketListener() {
      @Override
      public void onBallPocketed(final int number) {
        // The pocketed ball goes to whichever player's turn it is, then the pocket sound plays.
        PyramidGame.this.putBallInPocket(PyramidGame.this.currentPlayer, number);
        PyramidGame.this.effects.playPocket();
      }
    };
    this.collisionListener = new CollisionListener() {
      @Override
      public void onBallCollision(final String pair, final float power) {
        // The level passed is power divided by 30, so a collision of power 15 gives 0.5.
        PyramidGame.this.effects.playBall(pair, power / 30.0f);
      }
    };
    this.borderListener = new BorderListener() {
      @Override
      public void onBorderTouched(final int number, final float power) {
        // Touches of power 10 or less stay silent; above that the level is power/40 + 0.1, so
        // power 20 gives 0.6.
        if (power > 10.0f) {
          PyramidGame.this.effects.playBorder(power / 40.0f + 0.1f);
        }
      }
    };
    Gdx.app.log(this.logTag, "init");
    platformControl.setText(UiElement.LABEL_PLAYER_LEFT, gameSetup.getPlayerName1());
    platformControl.setText(UiElement.LABEL_PLAYER_RIGHT, gameSetup.getPlayerName2());
    // These engine and timer registrations are undone only in dispose; the await methods register
    // their own listeners separately.
    engine.getPocketListeners().add(this.ballPocketedListener);
    engine.getCollisionListeners().add(this.collisionListener);
    engine.getBorderListeners().add(this.borderListener);
    this.timer.tickListeners.add(this.timerTickListener);
    this.timer.startListeners.add(this.timerStartListener);
    this.timer.stopListeners.add(this.timerStopListener);
  }

  public abstract void pause();

  public abstract void resume();

  public abstract void onExit();

  @Override
  public void dispose() {
    Gdx.app.log(this.logTag, "dispose");
    this.effects.dispose();
    this.pocketListeners.clear();
    this.placementListeners.clear();
    this.engine.getPocketListeners().remove(this.ballPocketedListener);
    this.engine.getCollisionListeners().remove(this.collisionListener);
    this.engine.getBorderListeners().remove(this.borderListener);
    this.timer.tickListeners.remove(this.timerTickListener);
    this.timer.startListeners.remove(this.timerStartListener);
    this.timer.stopListeners.remove(this.timerStopListener);
    this.timer.stop();
  }

  /**
   * Returns the game to its opening state: the timer stops, both strike counts go to zero, both
   * pockets are emptied one ball at a time, and the engine resets.
   */
  public final void reset() {
    Gdx.app.log(this.logTag, "reset");
    this.timer.stop();
    this.player1Strikes = 0;
    this.player2Strikes = 0;
    // The size is read before the loop because each takeBallFromPocket call shrinks the list. The
    // returned balls are ignored; the calls matter for the ball-box counters they update, which
    // end at 0.
    final int size1 = this.player1Balls.size();
    for (int i = 0; i < size1; i++) {
      takeBallFromPocket(Player.PLAYER1);
    }
    final int size2 = this.player2Balls.size();
    for (int i = 0; i < size2; i++) {
      takeBallFromPocket(Player.PLAYER2);
    }
    // Both lag scores start from the current table width on every reset.
    this.player2LagScore = this.player1LagScore = this.engine.getTableBounds().width;
    this.engine.reset();
  }

  public void onWidgetClicked(final UiElement widget) {
    // Handling runs in a new coroutine on KtxAsync instead of inside the UI callback;
    // ClickedWidgetCoroutine maps the widget to an action.
    CoroutineUtilsKt.launch(KtxAsync.INSTANCE, null, 0, new ClickedWidgetCoroutine(widget, this, null), 3, null);
  }

  public void onWidgetSelected(final UiElement widget) {
    // Same as onWidgetClicked, with SelectedWidgetCoroutine switching the engine between aiming
    // and power.
    CoroutineUtilsKt.launch(KtxAsync.INSTANCE, null, 0, new SelectedWidgetCoroutine(widget, this, null), 3, null);
  }

  /** The cue-tip offset of the selected ball, for the offset dialog (DIALOG_OFFSET). */
  public Object getData(final UiElement element) {
    final Integer selected = this.engine.getSelectedBallNumber();
    // Any other element, or no selected ball, gives null.
    return element == UiElement.DIALOG_OFFSET && selected != null ? this.engine.getCueOffset(selected) : null;
  }

  /** Sets the cue-tip offset the offset dialog chose for the selected ball. */
  public void setCueBallPosition(final Vector2 offset) {
    final Integer selected = this.engine.getSelectedBallNumber();
    // With no ball selected, the chosen offset is dropped.
    if (selected != null) {
      this.engine.setCueOffset(selected, offset);
    }
  }

  /**
   * Puts balls 1 and 2 on the line x = −width/4, mirrored above and below y = 0; on a 2 × 1 table
   * they land at (−0.5, 0.25) and (−0.5, −0.25).
   */
  public final void placeCueBalls() {
    final Rectangle bounds = this.engine.getTableBounds();
    this.engine.moveBall(1, bounds.width * -0.25f, bounds.height / 4.0f);
    this.engine.moveBall(2, bounds.width * -0.25f, -bounds.height / 4.0f);
  }

  public final void placeRackBalls() {
    final float scale = this.engine.getBallRadius();
    final Rectangle bounds = this.engine.getTableBounds();
    // Region for ball 0: from one radius inside the left edge up to the line x = −width/4, and one
    // radius inside the top and bottom edges.
    final Rectangle targetArea = new Rectangle(-bounds.width / 2.0f + scale, -bounds.height / 2.0f + scale, bounds.width / 4.0f - scale, bounds.height - 2.0f * scale);
    var xMin = 0.0f;
    var yMin = 0.0f;
    // Ball 0 starts in the middle of the line x = −width/4, which is the right edge of the region
    // passed with it.
    this.engine.moveBall(0, bounds.width * -0.25f, 0.0f);
    this.engine.setBallState(0, true, true, targetArea);
    var rowSize = 1;
    var ballsAdded = 0;
    // builds the triangle row by row, each row one ball longer than the previous
    for (var i = 1; i < 16; i++) {
      this.engine.moveBall(i, xMin, yMin);
      this.engine.setBallState(i, false, false, (Rectangle)null);
      // Each next ball in a row sits 2r plus a random 0.007–0.015 lower, so racks differ slightly
      // from game to game.
      yMin -= MathUtils.random(0.007f, 0.015f) + 2.0f * scale;
      ballsAdded++;
      // Rows hold 1, 2, 3, 4 and 5 balls, which uses balls 1 to 15 exactly.
      if (ballsAdded == rowSize) {
        ++rowSize;
        ballsAdded = 0;
        xMin += 2.0f * scale - 0.080f;
        // A row of n balls starts at y = (r + 0.01)(n − 1) and steps down about 2r + 0.011, so it
        // sits roughly centred on y = 0; each row moves right by 2r − 0.08. This reset also
        // discards the step taken after the previous row's last ball.
        yMin = (scale + 0.01f) * (float) (rowSize - 1);
      }
    }
  }

  public final int getCurrentPlayerBallCount() {
    Collection<Integer> ballsOfCurrentPlayer;
    switch (this.currentPlayer) {
      case PLAYER1 : {
        ballsOfCurrentPlayer = this.player1Balls;
        break;
      }
      case PLAYER2 : {
        ballsOfCurrentPlayer = this.player2Balls;
        break;
      }
      default : {
        throw new NoWhenBranchMatchedException();
      }
    }
    return ballsOfCurrentPlayer.size();
  }

  /**
   * Highlights exactly one of the two player labels to match the new value.
   */
  public final void setCurrentPlayer(final Player value) {
    this.currentPlayer = value;
    this.platformControl.setHighlighted(UiElement.LABEL_PLAYER_LEFT, value == Player.PLAYER1);
    this.platformControl.setHighlighted(UiElement.LABEL_PLAYER_RIGHT, value == Player.PLAYER2);
  }

  /**
   * The aiming, power, offset and next buttons switch together; the removal button is handled only
   * by the removal await.
   */
  public final void setButtonsEnabled(final boolean enabled) {
    this.platformControl.setEnabled(UiElement.BUTTON_NEXT, enabled);
    this.platformControl.setEnabled(UiElement.BUTTON_OFFSET, enabled);
    this.platformControl.setEnabled(UiElement.BUTTON_AIMING, enabled);
    this.platformControl.setEnabled(UiElement.BUTTON_POWER, enabled);
  }

  /**
   * Suspends until the current shot ends. It resumes with true when the engine reports the strike
   * finished, and with false when the turn timer runs out first. Only one await may be pending at
   * a time, since each one overwrites the listener fields that finishStrike and finishRemoval
   * clear.
   */
  public final Object awaitAimedShot(Continuation<? super Boolean> frame) {
    final CancellableContinuationImpl continuation = new CancellableContinuationImpl<>(IntrinsicsKt.intercepted(frame), 1);
    final CancellableContinuation resumable = continuation;
    continuation.initCancellability();
    continuation.invokeOnCancellation(new AimCancelHandler());
    final ShotListener aimMotion = new ShotListener() {
      @Override
      public void onStrike(final float power) {
        // Once the cue strikes, the timer stops, so the turn cannot expire while balls are moving,
        // and the buttons lock.
        PyramidGame.this.timer.stop();
        PyramidGame.this.effects.playCue(power);
        PyramidGame.this.setButtonsEnabled(false);
      }
    };
    this.engine.getShotListeners().add(aimMotion);
    this.motionListener = aimMotion;
    final StopListener aimStrikeEnd = new StopListener() {
      @Override
      public void onStrikeFinished() {
        // finishStrike unregisters all three listeners before the resume, so none of them can
        // resume this continuation a second time.
        PyramidGame.finishStrike(PyramidGame.this);
        resumable.resumeWith(Boolean.TRUE);
      }
    };
    this.engine.getStopListeners().add(aimStrikeEnd);
    this.strikeEndListener = aimStrikeEnd;
    final RoundTimer.FinishListener aimEndTurn = new RoundTimer.FinishListener() {
      @Override
      public void onFinish() {
        PyramidGame.finishStrike(PyramidGame.this);
        resumable.resumeWith(Boolean.FALSE);
      }
    };
    this.timer.finishListeners.add(aimEndTurn);
    this.endTurnListener = aimEndTurn;
    // The listeners are in place before the engine enters aiming and the timer starts, so no
    // strike or timeout is missed; for aiming, the buttons start enabled.
    this.setButtonsEnabled(true);
    this.platformControl.clickButton(UiElement.BUTTON_AIMING);
    this.engine.enterAimingState();
    this.timer.start();
    // Gives COROUTINE_SUSPENDED while no listener has resumed yet, otherwise the Boolean result.
    return continuation.getResult();
  }

  /**
   * Same contract as awaitAimedShot, except that the buttons start disabled, the power button is
   * clicked and the engine enters power mode.
   */
  public final Object awaitPowerShot(Continuation<? super Boolean> frame) {
    final CancellableContinuationImpl continuation = new CancellableContinuationImpl<>(IntrinsicsKt.intercepted(frame), 1);
    final CancellableContinuation resumable = continuation;
    continuation.initCancellability();
    continuation.invokeOnCancellation(new PowerCancelHandler());
    final ShotListener powerMotion = new ShotListener() {
      @Override
      public void onStrike(final float power) {
        PyramidGame.this.timer.stop();
        PyramidGame.this.effects.playCue(power);
        PyramidGame.this.setButtonsEnabled(false);
      }
    };
    this.engine.getShotListeners().add(powerMotion);
    this.motionListener = powerMotion;
    final StopListener powerStrikeEnd = new StopListener() {
      @Override
      public void onStrikeFinished() {
        PyramidGame.finishStrike(PyramidGame.this);
        resumable.resumeWith(Boolean.TRUE);
      }
    };
    this.engine.getStopListeners().add(powerStrikeEnd);
    this.strikeEndListener = powerStrikeEnd;
    final RoundTimer.FinishListener powerEndTurn = new RoundTimer.FinishListener() {
      @Override
      public void onFinish() {
        PyramidGame.finishStrike(PyramidGame.this);
        resumable.resumeWith(Boolean.FALSE);
      }
    };
    this.timer.finishListeners.add(powerEndTurn);
    this.endTurnListener = powerEndTurn;
    this.setButtonsEnabled(false);
    this.platformControl.clickButton(UiElement.BUTTON_POWER);
    this.engine.enterPowerState();
    this.timer.start();
    return continuation.getResult();
  }

  /**
   * Resumes when a pocket listener reports a removed ball, or when the timer finishes. On timeout,
   * finishRemoval runs before removeSelectedBall, so this removal listener is already gone when the
   * pocket listeners are notified, and the await is not finished twice.
   */
  public final Object awaitBallRemoval(final Continuation<? super Unit> frame) {
    final CancellableContinuationImpl continuation = new CancellableContinuationImpl<>(IntrinsicsKt.intercepted(frame), 1);
    final CancellableContinuation resumable = continuation;
    continuation.initCancellability();
    continuation.invokeOnCancellation(new RemovalCancelHandler());
    // Reached when removeSelectedBall pockets the selected ball, for example after a click on the
    // removal button; the turn then ends before any timeout.
    final BallPocketedListener removal = new BallPocketedListener() {
      @Override
      public void onBallRemoved(final int number) {
        PyramidGame.finishRemoval(PyramidGame.this);
        resumable.resumeWith(Unit.INSTANCE);
      }
    };
    this.pocketListeners.add(removal);
    this.removalListener = removal;
    final RoundTimer.FinishListener finishListener = new RoundTimer.FinishListener() {
      @Override
      public void onFinish() {
        PyramidGame.finishRemoval(PyramidGame.this);
        PyramidGame.removeSelectedBall(PyramidGame.this);
        resumable.resumeWith(Unit.INSTANCE);
      }
    };
    this.timer.finishListeners.add(finishListener);
    this.endTurnListener = finishListener;
    // Switches the controls to removal: the offset dialog closes, next stays usable, offset is
    // disabled, and the removal button replaces aiming and power. finishRemoval reverses all of
    // these except the next button.
    this.platformControl.dismissDialog(UiElement.DIALOG_OFFSET);
    this.platformControl.setEnabled(UiElement.BUTTON_NEXT, true);
    this.platformControl.setEnabled(UiElement.BUTTON_OFFSET, false);
    this.platformControl.setShown(UiElement.BUTTON_AIMING, false);
    this.platformControl.setShown(UiElement.BUTTON_POWER, false);
    this.platformControl.setShown(UiElement.BUTTON_REMOVAL, true);
    this.engine.enterRemovalState();
    this.timer.start();
    // COROUTINE_SUSPENDED passes through while waiting; any other value means a listener already
    // resumed, and the result is Unit.
    final Object result = continuation.getResult();
    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
      return result;
    }
    return Unit.INSTANCE;
  }

  /**
   * Seconds are padded to two digits, so 7 shows as "07" and 123 stays "123"; the label is
   * highlighted from 9 seconds down.
   */
  public final void updateTimerLabel(final int seconds) {
    this.platformControl.setText(UiElement.LABEL_TIMER, StringsKt.padStart(String.valueOf(seconds), 2, '0'));
    this.platformControl.setHighlighted(UiElement.LABEL_TIMER, seconds < 10);
  }

  public final boolean isWinningBallCount(final int count) {
    // A player with 8 or more pocketed balls has won.
    return count >= 8;
  }

  /**
   * Returns that player's most recently pocketed ball, or null when the pocket is empty; the
   * counter is refreshed either way.
   */
  public final Integer takeBallFromPocket(final Player player) {
    Integer num;
    switch (player) {
      case PLAYER1 : {
        num = CollectionsKt.removeLastOrNull(this.player1Balls);
        platformControl.setBallCount(UiElement.BALL_BOX_LEFT, player1Balls.size());
        break;
      }
      case PLAYER2 : {
        num = CollectionsKt.removeLastOrNull(this.player2Balls);
        platformControl.setBallCount(UiElement.BALL_BOX_RIGHT, player2Balls.size());
        break;
      }
      default : {
        throw new NoWhenBranchMatchedException();
      }
    }
    Gdx.app.log(this.logTag, "takeBallFromPocket: " + player + ", " + num);
    return num;
  }

  /**
   * Appends the ball to the end of that player's list and shows the new size in that player's ball
   * box, so the last ball added is the first one takeBallFromPocket returns.
   */
  public final void putBallInPocket(final Player currentPlayer, final int ball) {
    Gdx.app.log(this.logTag, "putBallInPocket: " + currentPlayer + ", " + ball);
    switch (currentPlayer) {
      case PLAYER1 : {
        this.player1Balls.add(ball);
        this.platformControl.setBallCount(UiElement.BALL_BOX_LEFT, this.player1Balls.size());
        break;
      }
      case PLAYER2: {
        this.player2Balls.add(ball);
        this.platformControl.setBallCount(UiElement.BALL_BOX_RIGHT, this.player2Balls.size());
        break;
      }
      default : {
        return;
      }
    }
  }

  /**
   * Places up to `number` balls from the current player's pocket on the y = 0 line. Candidates are
   * rebuilt for every ball, so a spot taken by the previous ball is checked again through
   * isPositionFree.
   */
  public final void returnBallsFromPocket(final int number) {
    Gdx.app.log(this.logTag, "returnBallsOnTableFromPocket: " + number);
    final float scale = this.engine.getBallRadius();
    final Rectangle bounds = this.engine.getTableBounds();
    // candidate x positions walking right and left from the quarter line of the table
    final Sequence<Float> sequence1 = SequencesKt.generateSequence(bounds.width * 0.25f, new RightBoundFilter(scale, bounds));
    // Both walks start at x = width/4 with steps of half a radius. The right one stops before
    // width/2 − r, and the left one crosses the table down to −width/2 + r. With width 2 and r =
    // 0.05, candidates run 0.5, 0.525, … 0.925, then 0.5 again, 0.475, … −0.875.
    final Sequence<Float> sequence2 = SequencesKt.generateSequence(bounds.width * 0.25f, new LeftBoundFilter(scale, bounds));
    for (int i = 0; i < number; i++) {
      // All right-hand candidates come before any left-hand one. The walk restarts for each ball,
      // so a later ball lands on the next spot that is still free.
      final Sequence<Float> flattened = SequencesKt.flatten(SequencesKt.sequenceOf(sequence1, sequence2));
      final Iterator<Float> positions = flattened.iterator();
      // first candidate position where the ball can be put on the table
      Object candidate;
      do {
        if (!positions.hasNext()) {
          candidate = null;
          break;
        }
        candidate = positions.next();
      } while (!this.engine.isPositionFree(((Number) candidate).floatValue(), 0.0f));
      final Float position = (Float) candidate;
      // No free candidate means this round places nothing and the ball stays pocketed.
      if (position != null) {
        final float n = position.floatValue();
        final Integer ball = this.takeBallFromPocket(this.currentPlayer);
        // An empty pocket also places nothing, so rounds beyond the pocket's size do nothing.
        if (ball != null) {
          final int intValue = ball.intValue();
          this.engine.moveBall(intValue, n, 0.0f);
          final Iterator<BallPlacedListener> iterator = this.placementListeners.iterator();
          while (iterator.hasNext()) {
            iterator.next().onBallPlaced(intValue, n);
          }
        }
      }
    }
  }

  /**
   * Pockets the engine's selected ball for the current player and tells every pocket listener, but
   * only when the engine confirms it took the ball off the table; with no selection, nothing
   * happens. It runs for a removal click and when the removal timer finishes.
   */
  public static final void removeSelectedBall(final PyramidGame pyramidGame) {
    final Number selectedBallNumber = pyramidGame.engine.getSelectedBallNumber();
    if (selectedBallNumber != null) {
      final int intValue = selectedBallNumber.intValue();
      if (pyramidGame.engine.takeBallFromTable(intValue)) {
        pyramidGame.putBallInPocket(pyramidGame.currentPlayer, intValue);
        final Iterator<BallPocketedListener> iterator = pyramidGame.pocketListeners.iterator();
        while (iterator.hasNext()) {
          iterator.next().onBallRemoved(intValue);
        }
      }
    }
  }

  /**
   * Returns true for a penalty. Rules 0, 1 and 2 are tried in that order, each only when enabled
   * in the game setup and only while no earlier rule has found a penalty. Rule 0 applies only to a
   * first strike and looks at every ball except `number`; rules 1 and 2 look at the whole path.
   */
  public final boolean isPenalty(final Array<PathEvent> pathEvents, final boolean firstStrike, final int number, final int pocketCount) {
    boolean result;
    if (firstStrike && this.gameSetup.isPenaltyRule0()) {
      final PathEventQueries penaltyRules = this.penaltyRules;
      // balls that touched a border
      final ArrayList<Integer> borderBalls = new ArrayList<>();
      // balls with opposite movement between two consecutive events
      final ArrayList<Integer> turnedBalls = new ArrayList<>();
      final int[] ballNumbers = BallSet.ballNumbers;
      // Every ball number from BallSet except `number`.
      final ArrayList<Integer> otherBalls = new ArrayList<>();
      final int length1 = ballNumbers.length;
      int i = 0;
      while (i < length1) {
        final int n = ballNumbers[i];
        if (n != number) {
          otherBalls.add(n);
        }
        ++i;
      }

      for (Integer otherBall : otherBalls) {
        final int intValue = otherBall.intValue();
        boolean touchedBorder = false;
        for (PathEvent pathEvent : pathEvents) {
          // Only this ball's BORDER_TOUCHED events count here; other event types are ignored.
          if (pathEvent.ballNumber == intValue && pathEvent.type == PathEventType.BORDER_TOUCHED) {
            touchedBorder = true;
            break;
          }
        }
        if (touchedBorder) {
          borderBalls.add(intValue);
        }

        final List<PathEvent> ballEvents = new ArrayList<>();
        for (PathEvent pathEvent : pathEvents) {
          if (pathEvent.ballNumber == intValue) {
            ballEvents.add(pathEvent);
          }
        }

        // pairs of consecutive events of this ball
        kotlin.collections.SlidingWindowKt.checkWindowSizeStep(2, 1);
        final int size = ballEvents.size();
        final List<List<PathEvent>> eventPairs = new ArrayList<>(size);
        // Windows of two with step one: events e0, e1, e2 give the pairs (e0, e1) and (e1, e2).
        // Fewer than two events give no pair, and the loop stops once fewer than two remain.
        for (int j = 0; j >= 0 && j < size; ++j) {
          int pairSize = size - j;
          if (2 <= pairSize) {
            pairSize = 2;
          }
          if (pairSize < 2) {
            break;
          }
          final List<PathEvent> pair = new ArrayList<>(pairSize);
          for (int k = 0; k < pairSize; ++k) {
            pair.add(ballEvents.get(k + j));
          }
          eventPairs.add(pair);
        }

        for (List<PathEvent> pair : eventPairs) {
          // A ball is added once per opposite-x pair, so it may appear several times; the test
          // below counts distinct balls.
          if (penaltyRules.hasOppositeX(pair.get(0).position, pair.get(1).position)) {
            turnedBalls.add(intValue);
          }
        }
      }
      // With b border balls and t turned balls, each counted once: rule 0 is a penalty when b ≤ 1,
      // or when b = 2 and t = 0, provided nothing was pocketed. For example, b = 2 with t = 1
      // gives no penalty.
      result = CollectionsKt.distinct(borderBalls).size() <= 2
          && (CollectionsKt.distinct(borderBalls).size() <= 1 || CollectionsKt.distinct(turnedBalls).size() <= 0)
          && pocketCount == 0;
      Gdx.app.log(this.logTag, "penalty 0: " + result);
    }
    else {
      result = false;
    }
    // Rule 1: a penalty when the path has no BALL_TOUCHED event at all.
    if (!result && this.gameSetup.isPenaltyRule1()) {
      boolean ballTouched = false;
      final Iterator<PathEvent> iterator = pathEvents.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().type == PathEventType.BALL_TOUCHED) {
          ballTouched = true;
          break;
        }
      }
      result = !ballTouched;
      Gdx.app.log(this.logTag, "penalty 1: " + result);
    }
    if (!result && this.gameSetup.isPenaltyRule2()) {
      final PathEventQueries penaltyRules2 = this.penaltyRules;
      // Rule 2 is met if any recorded ball touch passes one of the checks below. The index keeps
      // each touch's place in the path, so the later searches start after it.
      final Iterable<IndexedValue<PathEvent>> indexedEvents = CollectionsKt.withIndex(pathEvents);
      // ball touches together with their position in the path
      final List<IndexedValue<PathEvent>> ballTouches = new ArrayList<>();
      for (IndexedValue<PathEvent> indexed : indexedEvents) {
        if (indexed.getValue().type == PathEventType.BALL_TOUCHED) {
          ballTouches.add(indexed);
        }
      }
      boolean ruleSatisfied = false;
      for (final IndexedValue<PathEvent> touch : ballTouches) {
        final int ball = touch.getValue().ballNumber;
        final int index = touch.getIndex();
        boolean matched;
        // The labelled block tries the checks in a fixed order and leaves with matched set to true
        // at the first one that passes, logging that check's label. The border-based checks run
        // only when findBorderTouch finds something after the touch.
        check: {
          final IndexedValue<PathEvent> borderTouch = PathEventQueries.findBorderTouch(pathEvents, ball, index, -1);
          if (borderTouch != null) {
            if (PathEventQueries.findBorderTouch(pathEvents, ball, borderTouch.getIndex(), borderTouch.getValue().touchedBorderNumber) != null) {
              Gdx.app.log(penaltyRules2.tag, "(2)-(а)");
              matched = true;
              break check;
            }
            final IndexedValue<PathEvent> nextTouch = PathEventQueries.firstBallTouchAfter(pathEvents, ball, borderTouch.getIndex());
            if (nextTouch != null
                && PathEventQueries.findBorderTouch(pathEvents, nextTouch.getValue().touchedBallNumber, nextTouch.getIndex(), borderTouch.getValue().touchedBorderNumber) != null) {
              Gdx.app.log(penaltyRules2.tag, "(2)-(б)");
              matched = true;
              break check;
            }
            final IndexedValue<PathEvent> nextTouch2 = PathEventQueries.firstBallTouchAfter(pathEvents, ball, borderTouch.getIndex());
            if (nextTouch2 != null) {
              final int border = nextTouch2.getValue().touchedBorderNumber;
              // The later ball touch must carry a border number other than −1, and it must differ
              // from the first border found.
              if (border != -1 && border != borderTouch.getValue().touchedBorderNumber) {
                Gdx.app.log(penaltyRules2.tag, "(2)-(в)");
                matched = true;
                break check;
              }
            }
            if (PathEventQueries.findSignChange(pathEvents, penaltyRules2, ball, borderTouch.getIndex()) != null) {
              Gdx.app.log(penaltyRules2.tag, "(4)-(а)");
              matched = true;
              break check;
            }
            final IndexedValue<PathEvent> nextTouch3 = PathEventQueries.firstBallTouchAfter(pathEvents, ball, borderTouch.getIndex());
            if (nextTouch3 != null
                && PathEventQueries.findSignChange(pathEvents, penaltyRules2, nextTouch3.getValue().touchedBallNumber, nextTouch3.getIndex()) != null) {
              Gdx.app.log(penaltyRules2.tag, "(4)-(б)");
              matched = true;
              break check;
            }
          }
          // Without a border-based match, the checks fall back to a sign change that
          // findSignChange finds after the touch. They then look for a border touch after that
          // change, by this ball or by the next ball it hits.
          final IndexedValue<PathEvent> directionChange = PathEventQueries.findSignChange(pathEvents, penaltyRules2, ball, index);
          if (directionChange != null) {
            if (PathEventQueries.findBorderTouch(pathEvents, ball, directionChange.getIndex(), -1) != null) {
              Gdx.app.log(penaltyRules2.tag, "(3)-(а)");
              matched = true;
            }
            else {
              final IndexedValue<PathEvent> afterChange = PathEventQueries.firstBallTouchAfter(pathEvents, ball, directionChange.getIndex());
              if (afterChange != null
                  && PathEventQueries.findBorderTouch(pathEvents, afterChange.getValue().touchedBallNumber, afterChange.getIndex(), -1) != null) {
                Gdx.app.log(penaltyRules2.tag, "(3)-(б)");
                matched = true;
              }
              else {
                final IndexedValue<PathEvent> afterChange2 = PathEventQueries.firstBallTouchAfter(pathEvents, ball, directionChange.getIndex());
                // With no later ball touch, or when that touch carries −1 as its border number,
                // this touch does not count.
                if (afterChange2 == null || afterChange2.getValue().touchedBorderNumber == -1) {
                  matched = false;
                }
                else {
                  Gdx.app.log(penaltyRules2.tag, "(3)-(в)");
                  matched = true;
                }
              }
            }
          }
          else {
            matched = false;
          }
        }
        if (matched) {
          ruleSatisfied = true;
          break;
        }
      }

      // A penalty only when no touch matched and nothing was pocketed; for example, three touches
      // with no match and one ball pocketed give no penalty.
      result = !ruleSatisfied && pocketCount == 0;
      Gdx.app.log(this.logTag, "penalty 2: " + result);
    }
    return result;
  }

  /**
   * Ends a strike: unregisters the pending shot listeners, stops the timer, puts the engine in its
   * undefined state and adds a strike for the current player. The fields are nulled after removal,
   * so a second call removes nothing but still counts another strike.
   */
  public static final void finishStrike(final PyramidGame pyramidGame) {
    Gdx.app.log(pyramidGame.logTag, "finishStrike: " + pyramidGame.player1Strikes + ", " + pyramidGame.player2Strikes);
    final ShotListener motionListener = pyramidGame.motionListener;
    if (motionListener != null) {
      pyramidGame.engine.getShotListeners().remove(motionListener);
    }
    pyramidGame.motionListener = null;
    final StopListener strikeEndListener = pyramidGame.strikeEndListener;
    if (strikeEndListener != null) {
      pyramidGame.engine.getStopListeners().remove(strikeEndListener);
    }
    pyramidGame.strikeEndListener = null;
    final RoundTimer.FinishListener endTurnListener = pyramidGame.endTurnListener;
    if (endTurnListener != null) {
      pyramidGame.timer.finishListeners.remove(endTurnListener);
    }
    pyramidGame.endTurnListener = null;
    pyramidGame.timer.stop();
    pyramidGame.engine.enterUndefinedState();
    switch (pyramidGame.currentPlayer) {
      case PLAYER1 : {
        ++pyramidGame.player1Strikes;
        break;
      }
      case PLAYER2 : {
        ++pyramidGame.player2Strikes;
        break;
      }
    }
  }

  /**
   * Ends a removal turn: unregisters the removal and timer listeners, stops the timer, restores
   * the offset, aiming and power buttons, hides the removal button and puts the engine in its
   * undefined state. The nulled fields mean a repeat call removes nothing.
   */
  public static final void finishRemoval(final PyramidGame pyramidGame) {
    Gdx.app.log(pyramidGame.logTag, "finishRemoval");
    final BallPocketedListener removalListener = pyramidGame.removalListener;
    if (removalListener != null) {
      pyramidGame.pocketListeners.remove(removalListener);
    }
    pyramidGame.removalListener = null;
    final RoundTimer.FinishListener endTurnListener = pyramidGame.endTurnListener;
    if (endTurnListener != null) {
      pyramidGame.timer.finishListeners.remove(endTurnListener);
    }
    pyramidGame.endTurnListener = null;
    pyramidGame.timer.stop();
    pyramidGame.platformControl.setEnabled(UiElement.BUTTON_OFFSET, true);
    pyramidGame.platformControl.setShown(UiElement.BUTTON_AIMING, true);
    pyramidGame.platformControl.setShown(UiElement.BUTTON_POWER, true);
    pyramidGame.platformControl.setShown(UiElement.BUTTON_REMOVAL, false);
    pyramidGame.engine.enterUndefinedState();
  }

  /**
   * Passed to invokeOnCancellation in awaitAimedShot. It ignores the cause and runs finishStrike.
   */
  private final class AimCancelHandler extends Lambda implements Function1
  {
    AimCancelHandler() {
      super(1);
    }

    @Override
    public Object invoke(final Object cause) {
      // A cancelled shot await therefore counts as a strike for the current player.
      finishStrike(PyramidGame.this);
      return Unit.INSTANCE;
    }
  }

  /**
   * Passed to invokeOnCancellation in awaitPowerShot. It ignores the cause and runs finishStrike.
   */
  private final class PowerCancelHandler extends Lambda implements Function1
  {
    PowerCancelHandler() {
      super(1);
    }

    @Override
    public Object invoke(final Object cause) {
      finishStrike(PyramidGame.this);
      return Unit.INSTANCE;
    }
  }

  /**
   * Passed to invokeOnCancellation in awaitBallRemoval. It ignores the cause and runs finishRemoval.
   */
  private final class RemovalCancelHandler extends Lambda implements Function1
  {
    RemovalCancelHandler() {
      super(1);
    }

    @Override
    public Object invoke(final Object cause) {
      // Cancellation restores the shot controls just as a completed removal does.
      finishRemoval(PyramidGame.this);
      return Unit.INSTANCE;
    }
  }
}
