/*
 * Tap handler on the games list that shows cancelDialog; nothing happens while that field is null.
 */
package app.games.list;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ShowGameDialogListener implements View.OnClickListener {
   public final InternetGamesListFragment owner;

   public ShowGameDialogListener(InternetGamesListFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View it) {
      InternetGamesListFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      Dialog dialog = this$0.cancelDialog;
      if (dialog != null) {
         dialog.show();
      }

   }
}
