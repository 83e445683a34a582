package app.game.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.network.jobs.PyramidGame;
import app.game.ui2.UiElement;
import app.ui.controls.offset.OffsetDialogFragment;

import com.badlogic.gdx.math.Vector2;

import g.q.c.j;

/**
 * Opens the offset dialog at the position the game control reports for POSITION_DIALOG.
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
        j.e(this$0, "this$0");
        if (this$0.gameApp != null)
            pyramidGame = (PyramidGame) this$0.gameApp.getGameControl();
        Object dataObject = pyramidGame == null ? null : pyramidGame.getData(UiElement.POSITION_DIALOG);
        // If the data is missing or is not a Vector2, no dialog is opened.
        if (!(dataObject instanceof Vector2)) {
            dataObject = null;
        }
        Vector2 vector2 = (Vector2) dataObject;
        if (vector2 != null) {
            if (this$0.overlay != null) {
                // The previous overlay is closed before its reference is replaced, so only the
                // newest one is tracked.
                this$0.overlay.l(false, false);
            }
            float x = vector2.x;
            float y = vector2.y;
            OffsetDialogFragment dialogFragment = new OffsetDialogFragment();
            Bundle bundle = new Bundle();
            // The dialog reads its start position from the "x" and "y" float arguments.
            bundle.putFloat("x", x);
            bundle.putFloat("y", y);
            dialogFragment.setArguments(bundle);
            this$0.overlay = dialogFragment;
            FragmentManager parentFragmentManager = this$0.getParentFragmentManager();
            dialogFragment.s_2 = false;
            dialogFragment.t_2 = true;
            e.l.b.a transaction = new e.l.b.a(parentFragmentManager);
            transaction.e(0, dialogFragment, null, 1);
            transaction.h();
        }
    }
}
