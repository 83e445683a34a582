/*
 * Row click handler for the games list adapter that passes the clicked view's String tag to
 * onItemClick.
 */
package app.games.list;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class TagClickListener implements View.OnClickListener {
   public final GamesListAdapter owner;

   public TagClickListener(GamesListAdapter owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View v) {
      GamesListAdapter this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      // Clicks are dropped while itemsEnabled is false, and so are views whose tag is null or not
      // a String.
      if (this$0.itemsEnabled) {
         Object tag = v.getTag();
         String it = (String)(tag instanceof String ? tag : null);
         if (it != null) {
            this$0.onItemClick.invoke(it);
         }

      }
   }
}
