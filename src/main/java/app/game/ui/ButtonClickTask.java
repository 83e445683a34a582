/*
 * Runnable that simulates a tap on one of three image buttons chosen by a UiElement, so the
 * button's own click listener runs just as for a real touch. The button comes from the fragment's
 * cached view lookup, picked by the element's ordinal, and is then passed to callOnClick. Any
 * other element, or a button that cannot be found, ends the task with no effect.
 */
package app.game.ui;

import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;

import com.brivirex.billiards.R;

import app.game.ui2.UiElement;

/**
 * Runnable task that performs onClick action on buttons, related to the {@link UiElement}.
 */
public final class ButtonClickTask implements Runnable {

    public final UiElement widget;
    public final GameFragment owner;

    public ButtonClickTask(UiElement widget, GameFragment owner) {
        this.widget = widget;
        this.owner = owner;
    }

    @Override
    public final void run() {
        final UiElement widget = this.widget;
        final GameFragment owner = this.owner;

        final int defaultIndex = GameFragment.DEFAULT_INDEX;

        ImageButton button;
        // Cases are UiElement ordinals
        switch (widget.ordinal()) {
            // Each case resolves a different cached button id. A null lookup returns early because
            // there is nothing to click.
            case 3: {
                final AppCompatImageButton aimingButton = (AppCompatImageButton) owner.findCachedView(R.id.buttonAiming);
                if (aimingButton == null) {
                    return;
                }
                button = aimingButton;
                break;
            }
            case 4: {
                final AppCompatImageButton powerButton = (AppCompatImageButton) owner.findCachedView(R.id.buttonPower);
                if (powerButton == null) {
                    return;
                }
                button = powerButton;
                break;
            }
            case 5: {
                final AppCompatImageButton removeButton = (AppCompatImageButton) owner.findCachedView(R.id.buttonRemoval);
                if (removeButton == null) {
                    return;
                }
                button = removeButton;
                break;
            }
            default:
                return;
        }
        // callOnClick invokes only the attached OnClickListener. Unlike performClick it sends no
        // click sound or accessibility event, and the listener's own selected-state checks still
        // apply.
        button.callOnClick();
    }
}
