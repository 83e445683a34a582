/*
 * Stateless dialog button listener shared through the single INSTANCE, so one object can serve any
 * number of dialogs. Which button was pressed makes no difference.
 */
package app.game.ui;

import android.content.DialogInterface;

public final class DismissCancelListener implements DialogInterface.OnClickListener {

    public static final DismissCancelListener INSTANCE = new DismissCancelListener();

    // cancels the dialog when a button is clicked
    @Override public final void onClick(DialogInterface dialogInterface, int i) {
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        dialogInterface.cancel();
    }
}
