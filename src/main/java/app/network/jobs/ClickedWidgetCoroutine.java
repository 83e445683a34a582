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
    return (Continuation<Unit>) (Continuation) new ClickedWidgetCoroutine(this.widget, this.game, (Continuation) completion);
  }

  @Override
  public Object invoke(Object scope, Object completion) {
    final Continuation continuation = (Continuation) completion;
    if (continuation != null) {
      continuation.getContext();
    }
    return invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(final Object o) {
    ResultKt.throwOnFailure(o);
    // Dispatches on the UiElement ordinal: 0 pauses, 2 hides balls, 5 pockets the selected ball, 6
    // resumes and 7 restarts. Reordering the UiElement constants changes this mapping. Other ordinals
    // do nothing.
    switch (this.widget.ordinal()) {
      case 0 : {
        this.game.pause();
        break;
      }
      case 2 : {
        this.game.engine.selectNextBall();
        break;
      }
      case 5 : {
        PyramidGame.onBallPocketed(this.game);
        break;
      }
      case 6 : {
        this.game.resume();
        break;
      }
      case 7 : {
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
