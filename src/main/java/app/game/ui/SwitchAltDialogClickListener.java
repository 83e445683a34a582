/*
 * Click handler that dismisses the fragment's gameOverDialog and then shows its restartDialog.
 * Each step is null-checked on its own, so the restart dialog still appears when no game-over
 * dialog exists.
 */
package app.game.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class SwitchAltDialogClickListener implements View.OnClickListener {

    public final GameFragment fragment;

    public SwitchAltDialogClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.gameOverDialog != null) {
            this$0.gameOverDialog.dismiss();
        }
        if (this$0.restartDialog != null) {
            this$0.restartDialog.show();
        }
    }
}
