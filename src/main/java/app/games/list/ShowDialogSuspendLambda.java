/*
 * Coroutine body that shows the games list's lost-connection dialog, if the fragment has one, and
 * finishes with Unit without ever suspending. create builds a fresh body for the same fragment,
 * and invoke runs the same steps directly.
 */
package app.games.list;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

@DebugMetadata(
   c = "com.brivirex.billiards.android.network.internet.InternetGamesListFragment$handleConnectionState$2",
   f = "InternetGamesListFragment.kt",
   l = {},
   m = "invokeSuspend"
)
public final class ShowDialogSuspendLambda extends SuspendLambda implements Function2<Object, Object, Object> {
   public final InternetGamesListFragment owner;

   public ShowDialogSuspendLambda(InternetGamesListFragment owner, Continuation<? super ShowDialogSuspendLambda> continuation) {
      super(2, (Continuation) continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if the coroutine was resumed with a failure, before any dialog work is done.
      ResultKt.throwOnFailure(result);
      Dialog dialog = owner.lostConnectionDialog;
      if (dialog != null) {
         dialog.show();
      }

      return Unit.INSTANCE;
   }

   @Override
   public final Continuation<Unit> create(Object value, Continuation<?> completion) {
      // Each start gets its own instance bound to the same fragment; the incoming value is not
      // kept.
      return (Continuation) new ShowDialogSuspendLambda(owner, (Continuation) completion);
   }

   @Override
   public Object invoke(Object scope, Object completion) {
      Continuation<?> continuation = (Continuation<?>) completion;
      InternetGamesListFragment fragment = owner;
      if (continuation != null) {
         continuation.getContext();
      }
      Unit unit = Unit.INSTANCE;
      ResultKt.throwOnFailure(unit);
      // This does the same work as invokeSuspend, inline, since the body has no suspension point.
      Dialog dialog = fragment.lostConnectionDialog;
      if (dialog != null) {
         dialog.show();
      }
      return unit;
   }
}
