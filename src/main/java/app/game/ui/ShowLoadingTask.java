/*
 * Shows the loading screen once, on the main thread. It reveals the loading layout and spins the
 * loading image with the rotate animation. It also fades the overlay from opaque to transparent
 * over 300 ms and then hands the overlay to HideViewRunnable.
 */
package app.game.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivirex.billiards.R;

public final class ShowLoadingTask implements Runnable {
    public final GameFragment fragment;

    public ShowLoadingTask(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        GameFragment gameFragment = fragment;

        int defaultIndex = GameFragment.DEFAULT_INDEX;

        // onViewCreated and GameFragment.showLoading both post this task, so later runs return
        // here without restarting the spinner or the fade.
        if (gameFragment.loadingShown) {
            return;
        }
        gameFragment.loadingShown = true;

        LinearLayout loadingView = (LinearLayout) gameFragment.findCachedView(R.id.loadingView);
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        AppCompatImageView loadingImage = (AppCompatImageView) gameFragment.findCachedView(R.id.loadingImageView);
        if (loadingImage != null) {
            Animation animation = AnimationUtils.loadAnimation(gameFragment.requireContext(), R.anim.rotate);
            loadingImage.startAnimation(animation);
        }

        FrameLayout fadeView = (FrameLayout) gameFragment.findCachedView(R.id.fadeView);
        if (fadeView != null) {
            fadeView.clearAnimation();
            // Forcing alpha to 1 before animating makes the fade always start from fully opaque,
            // even if an earlier fade stopped partway.
            fadeView.setAlpha(1);
            fadeView.setVisibility(View.VISIBLE);
            fadeView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(new HideViewRunnable(fadeView));
        }
    }
}
