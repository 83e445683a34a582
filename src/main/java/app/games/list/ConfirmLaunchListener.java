/*
 * Dialog button handler for the hosting room. On any button press, it starts
 * ServerRoomDismissCoroutine for the GameRoomFragment.
 */
package app.games.list;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConfirmLaunchListener implements DialogInterface.OnClickListener {
   public final GameRoomFragment owner;

   public ConfirmLaunchListener(GameRoomFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface it, int which) {
      GameRoomFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      LifecycleOwner viewLifecycleOwner = this$0.getViewLifecycleOwner();
      Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "viewLifecycleOwner");
      // The scope comes from the view lifecycle owner, so androidx cancels the coroutine when the
      // fragment's view is destroyed.
      CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), null, 0, new ServerRoomDismissCoroutine(this$0, null), 3, null);
   }
}
