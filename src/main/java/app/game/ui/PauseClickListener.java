/*
 * Forwards taps on the menu button to the engine as BUTTON_PAUSED, and the engine decides what
 * follows.
 */
package app.game.ui;

import android.view.View;

import app.audio.Game;
import app.game.ui2.UiElement;
import app.network.jobs.PyramidGame;

public final class PauseClickListener implements View.OnClickListener {
    public final GameFragment fragment;

    public PauseClickListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        GameFragment gameFragment = fragment;

        int defaultIndex = GameFragment.DEFAULT_INDEX;

        // gameApp is null when no game was created, and the tap then does nothing; the cast
        // assumes the engine's control is a PyramidGame.
        Game game = gameFragment.gameApp;
        if (game != null) {
            ((PyramidGame) game.getGameControl())
                    .onWidgetClicked(UiElement.BUTTON_PAUSED);
        }
    }
}
