/*
 * Fades the fragment's fadeView from transparent to opaque over 300 ms, then hands off to a
 * HideLoadingTask for the same fragment. It does work only while the fragment's loadingShown flag
 * is set. HideFadeRunnable clears that flag, and after that this runnable does nothing. Each step
 * looks the view up again and skips itself if the lookup gives null.
 */
package app.game.ui;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import com.brivirex.billiards.R;

import kotlin.jvm.internal.Intrinsics;

/** Fades in the fade view while loading is shown. */
public final class FadeInRunnable implements Runnable {

    public final GameFragment fragment;

    /** Initializes the runnable. */
    public FadeInRunnable(GameFragment fragment) {
        this.fragment = fragment;
    }

    /** Starts the fade-in animation if loading is shown. */
    @Override
    public final void run() {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // If loading was hidden before this runnable ran, the whole fade is skipped.
        if (this$0.loadingShown) {
            FrameLayout frameLayout = (FrameLayout) this$0.findCachedView(R.id.fadeView);
            if (frameLayout != null) {
                // Cancels any animation still attached to the view before a new fade starts.
                frameLayout.clearAnimation();
            }
            FrameLayout frameLayout2 = (FrameLayout) this$0.findCachedView(R.id.fadeView);
            if (frameLayout2 != null) {
                frameLayout2.setVisibility(View.VISIBLE);
            }
            FrameLayout frameLayout3 = (FrameLayout) this$0.findCachedView(R.id.fadeView);
            if (frameLayout3 != null) {
                // Resets the view to fully transparent so each run starts the fade from zero, even
                // if an earlier fade left it opaque.
                frameLayout3.setAlpha(0.0f);
            }
            FrameLayout frameLayout4 = (FrameLayout) this$0.findCachedView(R.id.fadeView);
            if (frameLayout4 != null) {
                ViewPropertyAnimator animate = frameLayout4.animate();
                if (animate != null) {
                    ViewPropertyAnimator alpha = animate.alpha(1.f);
                    if (alpha != null) {
                        ViewPropertyAnimator duration = alpha.setDuration(300L);
                        if (duration != null) {
                            // The end action runs only if the fade finishes normally. A canceled
                            // fade never starts the HideLoadingTask.
                            duration.withEndAction(new HideLoadingTask(this$0));
                        }
                    }
                }
            }
        }
    }
}
