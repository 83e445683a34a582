/*
 * Cancels the dialog whose button was pressed, whichever button it was.
 */
package app.games.list;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
   /**
    * It holds no state, so one shared instance serves any dialog.
    */
   public static final CancelDialogListener instance = new CancelDialogListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
   }
}
