/*
 * Holds the suspended state of BaseP2PFragment.waitForMessageReceived: saved values in L$0 to L$2,
 * the latest result, and the resume point in label.
 */
package app.network;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.brivirex.billiards.android.network.BaseP2PFragment",
   f = "BaseP2PFragment.kt",
   l = {87},
   m = "waitForMessageReceived"
)
public final class WaitForMessageReceivedContinuation extends ContinuationImpl {
   public Object L$0;
   public Object L$1;
   public Object L$2;
   public Object result;
   public int label;
   public final BaseP2PFragment base;

   public WaitForMessageReceivedContinuation(BaseP2PFragment fragment, Continuation<? super WaitForMessageReceivedContinuation> completion) {
      super((Continuation) completion);
      base = fragment;
   }

   @Override
   public final Object invokeSuspend(Object value) {
      result = value;
      // Setting the sign bit marks the next call as a resumption of this continuation rather than
      // a fresh call.
      label |= Integer.MIN_VALUE;
      // Re-enters the function with this object, from which it restores its state.
      return BaseP2PFragment.waitForMessageReceived(base, null, null, this);
   }
}
