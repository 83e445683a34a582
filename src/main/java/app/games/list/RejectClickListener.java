/*
 * Rejects a join in the host room. With a controller present, it disables both accept and reject
 * and then calls rejectJoin.
 */
package app.games.list;

import android.view.View;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;

import kotlin.jvm.internal.Intrinsics;

public final class RejectClickListener implements View.OnClickListener {
   public final GameRoomFragment owner;

   public RejectClickListener(GameRoomFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View v) {
      GameRoomFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      GameRoomFragment.RoomController controller = this$0.controller;
      // A null controller makes the tap a no-op, with both buttons left enabled.
      if (controller != null) {
         ((MaterialButton)this$0.findCachedView(R.id.buttonAccept)).setEnabled(false);
         ((MaterialButton)this$0.findCachedView(R.id.buttonReject)).setEnabled(false);
         controller.rejectJoin();
      }

   }
}
