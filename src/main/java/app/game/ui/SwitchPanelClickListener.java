/*
 * Click handler that closes the fragment's pauseDialog and then opens its endGameDialog. The
 * dismissal comes first, and each call is skipped on its own when its dialog field is null.
 */
package app.game.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class SwitchPanelClickListener implements View.OnClickListener {

    // reference to outer class
    public final GameFragment fragment;

    public SwitchPanelClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.pauseDialog != null)
            this$0.pauseDialog.dismiss();
        if (this$0.endGameDialog != null)
            this$0.endGameDialog.show();
    }
}
