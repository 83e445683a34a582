/*
 * Switches the engine between aiming and power modes when the matching button is selected, as a
 * coroutine body that PyramidGame.onWidgetSelected launches on KtxAsync. The body never suspends,
 * so the switch happens in one step on the first resume.
 */
package app.network.jobs;

import app.game.ui2.UiElement;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "com.brivirex.billiards.core.logic.Pyramid$onWidgetSelected$1", f = "Pyramid.kt", l = {}, m = "invokeSuspend")
public final class SelectedWidgetCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final UiElement widget;
  public final PyramidGame game;

  public SelectedWidgetCoroutine(UiElement uiElement, PyramidGame pyramidGame, Continuation<? super SelectedWidgetCoroutine> completion) {
    super(2, (Continuation) completion);
    this.widget = uiElement;
    this.game = pyramidGame;
  }

  @Override
  public final Continuation<Unit> create(Object obj, Continuation<?> completion) {
    return (Continuation<Unit>) (Continuation) new SelectedWidgetCoroutine(this.widget, this.game, (Continuation) completion);
  }

  @Override
  public Object invoke(Object scope, Object completion) {
    final Continuation continuation = (Continuation) completion;
    if (continuation != null) {
      continuation.getContext();
    }
    // The body runs on this instance itself rather than on a copy from create; the completion is
    // only read for its context.
    return invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object o) {
    // A failed result passed in is rethrown before any widget is handled.
    ResultKt.throwOnFailure(o);
    // Other widgets do nothing.
    switch (this.widget) {
      case BUTTON_AIMING: {
        this.game.engine.enterAimingState();
        break;
      }
      case BUTTON_POWER: {
        this.game.engine.enterPowerState();
        break;
      }
    }
    return Unit.INSTANCE;
  }
}
