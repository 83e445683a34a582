/*
 * Turns a click on a game widget into an action on a PyramidGame, as a coroutine body that
 * PyramidGame.onWidgetClicked launches on KtxAsync. The body has no suspension point, so each
 * launch performs its action in one step: pause, resume and restart go to the game, next goes to
 * the engine, and removal goes through PyramidGame.removeSelectedBall.
 */
package app.network.jobs;

import app.game.ui2.UiElement;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "com.brivirex.billiards.core.logic.Pyramid$onWidgetClicked$1", f = "Pyramid.kt", l = {}, m = "invokeSuspend")
public final class ClickedWidgetCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final UiElement widget;
  public final PyramidGame game;

  public ClickedWidgetCoroutine(UiElement uiElement, PyramidGame pyramidGame, Continuation<? super ClickedWidgetCoroutine> completion) {
    super(2, (Continuation) completion);
    this.widget = uiElement;
    this.game = pyramidGame;
  }

  @Override
  public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
    // Copies the widget and game into a fresh instance bound to the given completion.
    return (Continuation<Unit>) (Continuation) new ClickedWidgetCoroutine(this.widget, this.game, (Continuation) completion);
  }

  @Override
  public Object invoke(Object scope, Object completion) {
    final Continuation continuation = (Continuation) completion;
    if (continuation != null) {
      continuation.getContext();
    }
    // The body runs on this instance itself, not on a copy from create; the completion is only
    // read for its context.
    return invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(final Object o) {
    ResultKt.throwOnFailure(o);
    // Other widgets do nothing.
    switch (this.widget) {
      case BUTTON_PAUSED : {
        this.game.pause();
        break;
      }
      case BUTTON_NEXT : {
        this.game.engine.selectNextBall();
        break;
      }
      case BUTTON_REMOVAL : {
        // This also notifies the game's pocket listeners, which is what ends a pending
        // awaitBallRemoval.
        PyramidGame.removeSelectedBall(this.game);
        break;
      }
      case BUTTON_RESUME : {
        this.game.resume();
        break;
      }
      case BUTTON_RESTART : {
        this.game.restart();
        break;
      }
      default : {
        break;
      }
    }
    return Unit.INSTANCE;
  }
}
