package app.game.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/** Click listener that replaces the game-over dialog with the end-game dialog. */
public final class SwitchTopDialogClickListener implements View.OnClickListener {

    public final GameFragment fragment;

    /** Initializes the listener. */
    public SwitchTopDialogClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    /** Implements the click behavior. */
    @Override
    public final void onClick(View view) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Each step is skipped when its dialog is null, so a missing game-over dialog still lets
        // the end-game dialog open.
        if (this$0.gameOverDialog != null) {
            this$0.gameOverDialog.dismiss();
        }
        if (this$0.endGameDialog != null) {
            this$0.endGameDialog.show();
        }
    }
}
