/*
 * Any button on its dialog leaves the client game room by popping the top back stack entry of the
 * parent manager.
 */
package app.games.list;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class PopBackStackDialogListener implements DialogInterface.OnClickListener {
   public final InternetGameRoomClientFragment owner;

   public PopBackStackDialogListener(InternetGameRoomClientFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      InternetGameRoomClientFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      // This pops one entry only, and the pop is queued for the manager to run later.
      this$0.getParentFragmentManager().popBackStack();
   }
}
