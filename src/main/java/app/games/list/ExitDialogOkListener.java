/*
 * Any button press on its dialog empties the parent back stack of the games list fragment.
 */
package app.games.list;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class ExitDialogOkListener implements DialogInterface.OnClickListener {
   public final InternetGamesListFragment owner;

   public ExitDialogOkListener(InternetGamesListFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      InternetGamesListFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      // A null name with POP_BACK_STACK_INCLUSIVE (1) removes all entries; the fragment manager
      // runs the pop asynchronously.
      this$0.getParentFragmentManager().popBackStack((String)null, 1);
   }
}
