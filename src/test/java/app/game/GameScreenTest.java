/*
 * Robolectric tests that host GameFragment in a local pyramid game, drive frames through
 * RenderThread and act as a user would: drags to aim and shoot, button clicks and the offset
 * dialog. Each test reads the BilliardTable engine behind the game control for ball positions,
 * selection and cue offset, and reads the Android views for visibility and ball-box counts. Touch
 * points come from screen(), which projects table coordinates through a TableCamera and flips y.
 * shoot() combines the aiming drags with the pull-back drag.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.brivirex.billiards.R;
import com.brivirex.billiards.android.game.widgets.BallsBoxView;
import com.brivirex.billiards.android.game.widgets.OffsetImage;
import com.brivirex.billiards.core.network.GameSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import app.audio.PyramidMode;
import app.game.scene.BilliardTable;
import app.game.scene.GameView;
import app.game.scene.model.TableCamera;
import app.game.ui.GameFragment;
import app.network.jobs.PyramidGame;
import app.ui.controls.offset.OffsetDialogFragment;
import gl.RenderThread;

/** The game screen (issue 4) on the GL render-thread stand-in, with real libGDX, Bullet and assets. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * The libGDX fragment needs its activity to implement AndroidFragmentApplication.Callbacks;
     * exit does nothing here.
     */
    public static class Host extends FragmentActivity implements AndroidFragmentApplication.Callbacks {
        @Override
        public void exit() {
        }
    }

    GameFragment fragment;
    RenderThread render;
    BilliardTable engine;
    TableCamera camera;

    @Before
    public void openScreen() {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // committed.
        FragmentActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        // No penalty rules, so a pocketed ball stays pocketed.
        GameSetup setup = new GameSetup("left", "right", 60, false, true, false, false, false, false);
        fragment = new GameFragment((event, channel) -> { }, PyramidMode.LOCAL_PYRAMID, setup, null);
        // commitNow creates the fragment's view before the render loop starts.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        render = RenderThread.start(fragment);
        // Waits, within the 10_000 limit, until the game has installed an input processor, which
        // is what lets touches be handled.
        assertTrue(render.framesUntil(() -> Gdx.input.getInputProcessor() != null, 10_000));
        render.frames(5);
        // The casts require the game control to be a PyramidGame whose engine is a BilliardTable.
        engine = (BilliardTable) ((PyramidGame) fragment.gameApp.getGameControl()).engine;
        camera = new TableCamera();
    }

    Map<Integer, Vector3> positions() {
        // Copies each position, so a map is a snapshot that later frames do not change. A ball
        // absent from getBalls is absent from the map.
        Map<Integer, Vector3> map = new HashMap<>();
        for (GameView.BallData b : engine.getBalls()) map.put(b.number, new Vector3(b.pos));
        return map;
    }

    /** Screen point of a table point, as a finger touches it. */
    Vector2 screen(float x, float y) {
        Vector3 s = camera.project(new Vector3(x, y, 0));
        return new Vector2(s.x, Gdx.graphics.getHeight() - s.y);
    }

    static float turn(float from, float to) {
        // Signed shortest turn in degrees, from -180 to 180. From 350 to 10: -340 % 360 is -340,
        // plus 540 is 200, and 200 - 180 gives 20.
        return ((to - from) % 360 + 540) % 360 - 180;
    }

    /** Aims from the cue ball at (x, y) by dragging, then pulls the cue back and lets go. */
    void shoot(float x, float y) {
        // Ball 0 is the cue ball. angleDeg measures counter-clockwise from the x axis, from 0 to
        // 360.
        Vector3 origin = positions().get(0);
        float angle = new Vector2(x - origin.x, y - origin.y).angleDeg();
        // Each drag runs from 3 units along the current aim to 3 units along the wanted aim. There
        // are at most three tries, stopping once the aim is within 0.5 degrees.
        for (int i = 0; i < 3 && Math.abs(turn(engine.getAimingData().angle, angle)) > 0.5f; i++) {
            Vector2 a = screen(origin, engine.getAimingData().angle, 3, 0);
            Vector2 b = screen(origin, angle, 3, 0);
            render.drag(a.x, a.y, b.x, b.y, 1);
        }
        assertEquals(0, turn(engine.getAimingData().angle, angle), 1f);
        fragment.requireView().findViewById(R.id.buttonPower).performClick();
        render.frames(2);
        // After the power button, this drag starts 1.5 units to the side of the cue ball and moves
        // 1.5 units back against the aim, pulling the cue back before release.
        Vector2 a = screen(origin, angle, 0, 1.5f);
        Vector2 b = screen(origin, angle, -1.5f, 1.5f);
        render.drag(a.x, a.y, b.x, b.y, 3);
        assertTrue(render.framesUntil(() -> engine.getState() != BilliardTable.State.ROLLING, 20_000));
    }

    /** Screen point at along, across (table units) from origin in the direction angle. */
    Vector2 screen(Vector3 origin, float angle, float along, float across) {
        // Rotates (along, across) by angle. At 90 degrees, along 3 moves y by +3 and across 1
        // moves x by -1.
        Vector2 d = new Vector2(1, 0).rotateDeg(angle);
        return screen(origin.x + d.x * along - d.y * across, origin.y + d.y * along + d.x * across);
    }

    @Test
    public void screenLoadsAndTheRackStandsStill() {
        View view = fragment.requireView();
        assertEquals(View.GONE, view.findViewById(R.id.loadingView).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonPower).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.buttonRemoval).getVisibility());
        // Fifteen object balls plus the cue ball, with the cue ball selected at the start.
        assertEquals(16, positions().size());
        assertEquals(Integer.valueOf(0), engine.getSelectedBallNumber());
        Map<Integer, Vector3> before = positions();
        render.frames(20);
        // Vector3 equality is exact, so any drift during the 20 frames fails the test.
        assertEquals(before, positions());
    }

    @Test
    public void dragAimAndReleaseShootsTheCueBallIntoTheRack() {
        Map<Integer, Vector3> before = positions();
        shoot(before.get(1).x, before.get(1).y);
        Map<Integer, Vector3> after = positions();
        assertTrue(after.get(0).x > before.get(0).x + 1);
        int moved = 0;
        // A ball counts as moved if it left the table or shifted more than 0.1.
        for (int n = 1; n < 16; n++) if (!after.containsKey(n) || after.get(n).dst(before.get(n)) > 0.1f) moved++;
        assertTrue(moved > 1);
    }

    @Test
    public void aShotAtAPocketDropsTheBallIntoTheBallBox() {
        // The balls are moved on the render thread through postRunnable, and the next frame
        // applies the move.
        Gdx.app.postRunnable(() -> {
            engine.moveBall(0, 6.586f, 1.586f);
            engine.moveBall(1, 8f, 3f);
        });
        render.frames(1);
        // The cue at (6.586, 1.586), ball 1 at (8, 3) and the target (10, 5) lie on one 45-degree
        // line, so the cue ball strikes ball 1 head-on along it.
        shoot(10f, 5f);
        assertTrue(!positions().containsKey(1));
        // Two more frames let the ball boxes update before they are counted.
        render.frames(2);
        View view = fragment.requireView();
        int count = ((BallsBoxView) view.findViewById(R.id.ballBoxLeft)).getCount()
                + ((BallsBoxView) view.findViewById(R.id.ballBoxRight)).getCount();
        assertEquals(1, count);
    }

    @Test
    public void theOffsetSetInTheDialogReachesTheEngine() {
        fragment.requireView().findViewById(R.id.buttonOffset).performClick();
        render.frames(1);
        OffsetDialogFragment dialog = fragment.overlay;
        ((OffsetImage) dialog.requireView().findViewById(R.id.offsetImage)).setMarkerNormalizedPosition(new Vector2(0.2f, -0.3f));
        dialog.requireView().findViewById(R.id.buttonSet).performClick();
        render.frames(2);
        // Exact equality: the normalized marker position must reach ball 0's cue offset unchanged.
        assertEquals(new Vector2(0.2f, -0.3f), engine.getCueOffset(0));
        assertNotEquals(null, engine.getSelectedBallNumber());
    }
}
