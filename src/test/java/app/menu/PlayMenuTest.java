/*
 * Opens a fresh MainActivity with the Play menu before each test, and checks where each Play
 * button leads using the shared start and top helpers. The local-game test also starts a render
 * thread for the game and fires its exit callback. This shows that ending a local game clears the
 * whole back stack, rather than popping back to the Play menu.
 */
package app.menu;

import androidx.fragment.app.FragmentActivity;

import app.audio.GameSettings;
import app.audio.PyramidMode;
import app.game.ui.GameEvent;
import app.game.ui.GameFragment;
import app.games.list.InternetFragment;
import app.network.lan.LanFragment;
import app.network.wifi.WifiFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gl.RenderThread;

import static app.menu.MainMenuTest.start;
import static app.menu.MainMenuTest.top;
import static com.brivirex.billiards.android.StartRunner.act;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Play menu's buttons through the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PlayMenuTest {

    private FragmentActivity activity;

    @Before
    public void openPlayMenu() {
        activity = start();
        act(activity, "click:buttonPlay");
    }

    @Test
    public void backReturnsToTheMainMenu() {
        act(activity, "click:buttonBack");
        assertTrue(top(activity) instanceof MainFragment);
    }

    @Test
    public void lanWiFiAndInternetOpenTheirScreens() {
        act(activity, "click:buttonLan");
        assertTrue(top(activity) instanceof LanFragment);
        // Back pops each screen so the next button is clicked on the Play menu again.
        act(activity, "back");
        act(activity, "click:buttonWiFi");
        assertTrue(top(activity) instanceof WifiFragment);
        act(activity, "back");
        act(activity, "click:buttonInternet");
        assertTrue(top(activity) instanceof InternetFragment);
    }

    @Test
    public void localOpensTheGameWhichBackKeepsAndItsEndLeavesToTheMainMenu() {
        act(activity, "click:buttonLocal");
        final GameFragment game = (GameFragment) top(activity);
        assertEquals(PyramidMode.LOCAL_PYRAMID, game.gameType);
        // The game receives the very setup object held by the settings, not a copy.
        assertSame(GameSettings.getInstance(null).setup, game.gameSetup);
        act(activity, "back");
        assertSame(game, top(activity));
        // Back during a game keeps it on top and only moves the task to the background.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        RenderThread.start(game);
        // values()[0] is the first declared GameEvent, reported with no player.
        game.exitCallbacks.onEvent(GameEvent.values()[0], null);
        act(activity, "wait:0");
        assertTrue(top(activity) instanceof MainFragment);
        // The end of the game leaves the main menu with no back-stack entries, not just one screen
        // popped.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
