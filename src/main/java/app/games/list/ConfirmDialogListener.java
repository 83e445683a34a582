/*
 * Dialog button handler for the client game room. On any button press, it starts
 * ClientRoomDismissCoroutine for the owning fragment, in the coroutine scope of that fragment's
 * view lifecycle.
 */
package app.games.list;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
   public final InternetGameRoomClientFragment owner;

   public ConfirmDialogListener(InternetGameRoomClientFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface it, int which) {
      InternetGameRoomClientFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      // getViewLifecycleOwner throws when the fragment has no view, so the click must arrive while
      // the view exists.
      LifecycleOwner viewLifecycleOwner = this$0.getViewLifecycleOwner();
      Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "viewLifecycleOwner");
      // androidx cancels this scope once the view is destroyed, which ends the coroutine with it.
      CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), null, 0, new ClientRoomDismissCoroutine(this$0, null), 3, null);
   }
}
