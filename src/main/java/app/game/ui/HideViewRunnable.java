/*
 * Hides one FrameLayout, given at construction, by setting it to GONE so it also stops taking
 * layout space. A null view makes run throw.
 */
package app.game.ui;

import android.view.View;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class HideViewRunnable implements Runnable {

    public final FrameLayout view;

    public HideViewRunnable(FrameLayout view) {
        this.view = view;
    }

    @Override
    public final void run() {
        FrameLayout this_run = this.view;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this_run, "$this_run");
        this_run.setVisibility(View.GONE);
    }
}
