/*
 * Ends the loading fade by setting the fragment's fadeView to GONE and clearing loadingShown. Once
 * the flag is cleared, a FadeInRunnable that runs later does nothing.
 */
package app.game.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.brivirex.billiards.R;

import kotlin.jvm.internal.Intrinsics;

public final class HideFadeRunnable implements Runnable {

    public final GameFragment fragment;

    public HideFadeRunnable(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        FrameLayout clearedView = (FrameLayout) this$0.findCachedView(R.id.fadeView);
        if (clearedView != null) {
            clearedView.setVisibility(View.GONE);
        }
        // The flag is cleared even when the view lookup returns null.
        this$0.loadingShown = false;
    }
}
