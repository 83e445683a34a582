/*
 * Ends the loading screen on the main thread. The loading layout is removed from layout at once,
 * and the fade overlay animates to fully transparent over 300 ms before HideFadeRunnable runs. If
 * findCachedView yields no view for a step, that step is skipped.
 */
package app.game.ui;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brivirex.billiards.R;

public final class HideLoadingTask implements Runnable {
    public final GameFragment fragment;

    public HideLoadingTask(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        GameFragment gameFragment = fragment;

        int defaultIndex = GameFragment.DEFAULT_INDEX;

        LinearLayout linearLayout = (LinearLayout) gameFragment.findCachedView(R.id.loadingView);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }

        FrameLayout frameLayout = (FrameLayout) gameFragment.findCachedView(R.id.fadeView);
        if (frameLayout != null) {
            ViewPropertyAnimator vp = frameLayout.animate();

            if (vp != null) {
                ViewPropertyAnimator alphaVp = vp.alpha(0f);

                if (alphaVp != null) {
                    ViewPropertyAnimator durationVp = alphaVp.setDuration(300);

                    if (durationVp != null) {
                        // The end action runs only if the fade finishes, so a cancelled animation
                        // skips HideFadeRunnable.
                        durationVp.withEndAction(new HideFadeRunnable(gameFragment));
                    }
                }
            }
        }
    }
}
