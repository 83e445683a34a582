/*
 * Picks one of six cached views by a UiElement's ordinal and hands it, with the stored flag, to
 * GameFragment.setViewEnabled. All three inputs are fixed at construction. The task can therefore
 * be posted and run later without reading any other state.
 */
package app.game.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivirex.billiards.R;

import app.game.ui2.UiElement;

/**
 * Runnable task that passes the view matching a {@link UiElement} and {@link #visible} to {@link GameFragment#setViewEnabled}.
 */
public final class EnableButtonTask implements Runnable {

    /**
     * Only its ordinal is read, so reordering the UiElement constants changes which view this task
     * reaches; for example, ordinal 3 selects buttonAiming and ordinal 8 the timer text.
     */
    public final UiElement widget;
    public final GameFragment owner;
    public final boolean visible;

    public EnableButtonTask(UiElement widget, GameFragment owner, boolean visible) {
        this.widget = widget;
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public final void run() {
        // The final fields are copied to locals once, so run works with exactly the values given
        // to the constructor.
        final UiElement widget = this.widget;
        final GameFragment owner = this.owner;
        final boolean visible = this.visible;

        final int defaultIndex = GameFragment.DEFAULT_INDEX;

        // Only the six ordinals listed here reach setViewEnabled; any other ordinal returns with
        // no change. A null lookup result is passed on unchanged.
        View button;
        // Cases are UiElement ordinals
        switch (widget.ordinal()) {
            case 3: {
                // The cast throws ClassCastException if the view cached under this id is not an
                // AppCompatImageButton; the four image-button cases below carry the same rule for
                // their ids.
                final AppCompatImageButton aimingButton = (AppCompatImageButton) owner.findCachedView(R.id.buttonAiming);
                button = aimingButton;
                break;
            }
            case 4: {
                final AppCompatImageButton powerButton = (AppCompatImageButton) owner.findCachedView(R.id.buttonPower);
                button = powerButton;
                break;
            }
            case 0: {
                final AppCompatImageButton menuButton = (AppCompatImageButton) owner.findCachedView(R.id.buttonMenu);
                button = menuButton;
                break;
            }
            case 1: {
                final AppCompatImageButton offsetButton = (AppCompatImageButton) owner.findCachedView(R.id.buttonOffset);
                button = offsetButton;
                break;
            }
            case 2: {
                final AppCompatImageButton nextButton = (AppCompatImageButton) owner.findCachedView(R.id.buttonNext);
                button = nextButton;
                break;
            }
            // Ordinal 8 is a text view rather than a button, which is why the shared variable is
            // typed as View.
            case 8: {
                // This id must hold an AppCompatTextView, or the cast throws ClassCastException.
                final AppCompatTextView textViewTimer = (AppCompatTextView) owner.findCachedView(R.id.textViewTimer);
                button = textViewTimer;
                break;
            }
            default: {
                return;
            }
        }

        // The visible flag is passed as the enabled argument, and this task sets no other view
        // state.
        owner.setViewEnabled(button, visible);
    }
}
