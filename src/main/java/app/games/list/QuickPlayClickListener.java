/*
 * Turns a quick play tap into a connection state change on the InternetFragment. Nothing else
 * happens here; what follows depends on how setConnectionState handles QUICK_PLAY_REQUESTED.
 */
package app.games.list;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class QuickPlayClickListener implements View.OnClickListener {
   public final InternetFragment owner;

   public QuickPlayClickListener(InternetFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View v) {
      InternetFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      this$0.setConnectionState(InternetFragment.ConnectionState.QUICK_PLAY_REQUESTED);
   }
}
