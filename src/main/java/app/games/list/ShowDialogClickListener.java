/*
 * Shows the client room's confirmDialog when the view is tapped; while that field is null, a tap
 * does nothing.
 */
package app.games.list;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ShowDialogClickListener implements View.OnClickListener {
   public final InternetGameRoomClientFragment owner;

   public ShowDialogClickListener(InternetGameRoomClientFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View it) {
      InternetGameRoomClientFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      Dialog dialog = this$0.confirmDialog;
      if (dialog != null) {
         dialog.show();
      }

   }
}
