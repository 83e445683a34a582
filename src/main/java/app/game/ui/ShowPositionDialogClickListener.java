/*
 * The game control must be a PyramidGame, because it is cast before getData is called. The new
 * dialog replaces the fragment's overlay field, the same field that DialogActionRunnable dismisses
 * for DIALOG_OFFSET, so only one such dialog is tracked at a time.
 */
package app.game.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.network.jobs.PyramidGame;
import app.game.ui2.UiElement;
import app.ui.controls.offset.OffsetDialogFragment;

import com.badlogic.gdx.math.Vector2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Opens the offset dialog at the position the game control reports for DIALOG_OFFSET.
 */
public final class ShowPositionDialogClickListener implements View.OnClickListener {

    public final GameFragment fragment;

    public ShowPositionDialogClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        PyramidGame pyramidGame = null;
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.gameApp != null)
            pyramidGame = (PyramidGame) this$0.gameApp.getGameControl();
        Object dataObject = pyramidGame == null ? null : pyramidGame.getData(UiElement.DIALOG_OFFSET);
        // A missing gameApp, null data or data of another type all lead to a null vector. The
        // click then does nothing and leaves any current overlay open.
        if (!(dataObject instanceof Vector2)) {
            dataObject = null;
        }
        Vector2 vector2 = (Vector2) dataObject;
        if (vector2 != null) {
            if (this$0.overlay != null) {
                // Closes the previous overlay before the new one replaces it in the field, so the
                // old dialog is not left open with no reference to it.
                this$0.overlay.dismiss();
            }
            float x = vector2.x;
            float y = vector2.y;
            OffsetDialogFragment dialogFragment = new OffsetDialogFragment();
            Bundle bundle = new Bundle();
            // The coordinates travel as float arguments under the keys "x" and "y". For example, a
            // vector (120, 40) gives x=120.0 and y=40.0.
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
            dialogFragment.setArguments(bundle);
            this$0.overlay = dialogFragment;
            FragmentManager parentFragmentManager = this$0.getParentFragmentManager();
            dialogFragment.show(parentFragmentManager, null);
        }
    }
}
