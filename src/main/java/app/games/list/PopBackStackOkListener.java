/*
 * Dialog button handler that returns from the client game room by popping only the topmost entry
 * of the parent back stack.
 */
package app.games.list;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class PopBackStackOkListener implements DialogInterface.OnClickListener {
   public final InternetGameRoomClientFragment owner;

   public PopBackStackOkListener(InternetGameRoomClientFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      InternetGameRoomClientFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      // The pop is asynchronous; it happens when the manager next runs its pending operations.
      this$0.getParentFragmentManager().popBackStack();
   }
}
