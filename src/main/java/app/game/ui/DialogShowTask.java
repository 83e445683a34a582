/*
 * Runnable that shows one of the fragment's prebuilt dialogs, chosen by the UiElement's ordinal.
 * The pause and waiting cases hand their dialog to owner.showDialog at the end. The game-over,
 * connection-lost and opponent-left cases first call dismissDialogs so only their dialog remains,
 * then show it and return. data is read only for game over, where its first element becomes the
 * header text. Other ordinals do nothing.
 */
package app.game.ui;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;

import app.game.ui2.UiElement;

/**
 * Runnable task that tries to show {@link UiElement}'s dialog view with optional {@link #data}.
 */
public final class DialogShowTask implements Runnable {

    public final UiElement dialog;
    public final GameFragment owner;
    public final Object data;

    public DialogShowTask(UiElement dialog, GameFragment owner, Object data) {
        this.dialog = dialog;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void run() {
        final UiElement dialog = this.dialog;
        final GameFragment owner = this.owner;
        // When present, data must be an Object[] whose element 0 is a String. Any other shape
        // fails the casts in the game-over case.
        Object data = this.data;

        final int defaultIndex = GameFragment.DEFAULT_INDEX;

        androidx.appcompat.app.AlertDialog dialog_;
        // Cases are UiElement ordinals
        switch (dialog.ordinal()) {
            // These two cases break out to the shared showDialog call below, passing the field
            // even when it is null. Every other case returns on its own.
            case 13:
                final androidx.appcompat.app.AlertDialog pause = owner.pauseDialog;
                dialog_ = pause;
                break;
            case 17:
                final androidx.appcompat.app.AlertDialog waiting = owner.waitingDialog;
                dialog_ = waiting;
                break;
            case 15: {
                owner.dismissDialogs();
                {
                    final androidx.appcompat.app.AlertDialog gameOver = owner.gameOverDialog;
                    // The dialog is shown before its header is looked up. Showing creates the
                    // dialog and installs its layout, so the header view can then be found.
                    owner.showDialog(gameOver);
                }
                if (data != null) {
                    {
                        final Object param = data;
                        final Object[] args = (Object[]) param;
                        final androidx.appcompat.app.AppCompatDialog gameOverDialog = owner.gameOverDialog;
                        TextView header;
                        // With no game-over dialog, or no header view in it, the text update is
                        // skipped without error.
                        if (gameOverDialog != null) {
                            header = (AppCompatTextView) gameOverDialog.findViewById(R.id.textViewHeader);
                        } else {
                            header = null;
                        }
                        if (header == null) {
                            return;
                        }
                        header.setText((String) args[0]);
                    }
                }
                return;
            }
            case 16:
                // Connection lost and opponent left replace whatever is on screen. Other dialogs
                // are dismissed first, and a null field leaves nothing shown.
                owner.dismissDialogs();
                {
                    final Dialog connectionLost = owner.connectionLostDialog;
                    if (connectionLost != null) {
                        connectionLost.show();
                    }
                }
                return;
            case 18:
                owner.dismissDialogs();
                {
                    final Dialog opponentLeft = owner.opponentLeftDialog;
                    if (opponentLeft != null) {
                        opponentLeft.show();
                    }
                }
                return;
            default:
                return;
        }

        owner.showDialog(dialog_);
    }
}
