/*
 * Shows the host room's confirmDialog on tap; while that field is null, the tap has no effect.
 */
package app.games.list;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ShowDialogListener implements View.OnClickListener {
   public final GameRoomFragment owner;

   public ShowDialogListener(GameRoomFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View it) {
      GameRoomFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      Dialog dialog = this$0.confirmDialog;
      if (dialog != null) {
         dialog.show();
      }

   }
}
