/*
 * Handles a tap on the aiming button as one half of a toggle with the power button. A tap on an
 * unselected button selects it, deselects the power button found under the root view, and tells
 * the game control that aiming is now the active widget. A tap on a button that is already
 * selected changes nothing.
 */
package app.game.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.brivirex.billiards.R;

import app.audio.Game;
import app.game.ui2.UiElement;
import app.network.jobs.PyramidGame;

public final class AimingButtonClickListener implements View.OnClickListener {

    public final View rootView;
    public final GameFragment owner;

    public AimingButtonClickListener(View rootView, GameFragment owner) {
        this.rootView = rootView;
        this.owner = owner;
    }

    @Override
    public final void onClick(View it) {
        final View rootView = this.rootView;
        final GameFragment owner = this.owner;

        final int defaultIndex = GameFragment.DEFAULT_INDEX;

        // Repeated taps on the selected button neither deselect power again nor notify the game
        // control again.
        if (!it.isSelected()) {
            {
                it.setSelected(true);
                ((AppCompatImageButton) rootView.findViewById(R.id.buttonPower)).setSelected(false);
                {
                    final Game game = owner.gameApp;
                    // When gameApp is null, only the two buttons' selected states change.
                    if (game != null) {
                        ((PyramidGame) game.getGameControl()).onWidgetSelected(UiElement.BUTTON_AIMING);
                    }
                }
            }
        }
    }
}
