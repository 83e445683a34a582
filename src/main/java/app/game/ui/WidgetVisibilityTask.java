/*
 * Shows or hides one of the game screen's controls on the main thread: the UiElement picks a view
 * id, and that view is set visible or invisible. Only the aiming, power and removal buttons and
 * the timer label are handled, and any other element is ignored.
 */
package app.game.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;

import app.game.ui2.UiElement;

/**
 * Posted by GameFragment.setShown.
 */
public final class WidgetVisibilityTask implements Runnable {
    public final boolean visible;
    public final UiElement widget;
    public final GameFragment fragment;

    public WidgetVisibilityTask(boolean visible, UiElement widget, GameFragment fragment) {
        this.visible = visible;
        this.widget = widget;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Hidden views use INVISIBLE rather than GONE, so they keep their space and the
        // surrounding controls do not shift.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        UiElement widget = this.widget;
        GameFragment gameFragment = this.fragment;

        int defaultIndex = GameFragment.DEFAULT_INDEX;

        // A null widget throws here; setShown marks its parameter as not-null.
        switch (widget) {
            case BUTTON_AIMING:
                // findCachedView may return null before the view exists, and each case then does
                // nothing.
                AppCompatImageButton buttonAiming = (AppCompatImageButton) gameFragment.findCachedView(R.id.buttonAiming);
                if (buttonAiming != null) {
                    buttonAiming.setVisibility(visibility);
                }
                break;
            case BUTTON_POWER:
                AppCompatImageButton buttonPower = (AppCompatImageButton) gameFragment.findCachedView(R.id.buttonPower);
                if (buttonPower != null) {
                    buttonPower.setVisibility(visibility);
                }
                break;
            case BUTTON_REMOVAL:
                AppCompatImageButton buttonRemoval = (AppCompatImageButton) gameFragment.findCachedView(R.id.buttonRemoval);
                if (buttonRemoval != null) {
                    buttonRemoval.setVisibility(visibility);
                }
                break;
            case LABEL_TIMER:
                // The view is cast to AppCompatTextView, so any other view type under
                // textViewTimer throws ClassCastException.
                TextView textViewTimer = (AppCompatTextView) gameFragment.findCachedView(R.id.textViewTimer);
                if (textViewTimer != null) {
                    textViewTimer.setVisibility(visibility);
                }
                break;
            // Other elements, such as BUTTON_PAUSED, are ignored.
            default:
                break;
        }
    }
}
