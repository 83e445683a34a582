/*
 * Forwards a tap on the removal button to the game control as a click on BUTTON_REMOVAL. Unlike
 * the aiming and power listeners, it keeps no selected state and reports every tap. It does
 * nothing while the fragment has no gameApp.
 */
package app.game.ui;

import android.view.View;

import app.audio.Game;
import app.game.ui2.UiElement;
import app.network.jobs.PyramidGame;

public final class RemovalButtonClickListener implements View.OnClickListener {

    public final GameFragment owner;

    public RemovalButtonClickListener(GameFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View it) {
        final GameFragment owner = this.owner;

        final int defaultIndex = GameFragment.DEFAULT_INDEX;

        final Game game = owner.gameApp;
        if (game != null) {
            ((PyramidGame) game.getGameControl()).onWidgetClicked(UiElement.BUTTON_REMOVAL);
        }
    }
}
