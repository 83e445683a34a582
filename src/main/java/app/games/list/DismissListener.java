/*
 * Despite its name, it calls cancel rather than dismiss, so any cancel listener on the dialog
 * still runs.
 */
package app.games.list;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
   public static final DismissListener instance = new DismissListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
   }
}
