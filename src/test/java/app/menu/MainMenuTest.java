/*
 * Exercises the main menu of a MainActivity built by Robolectric, using StartRunner.act to click
 * buttons by their id names and to press Back. start() and top() are static so that the Play and
 * Setup tests reuse them. start() clears the GameSettings singleton so that every new activity
 * reads settings from the stored preferences again. top() returns the last fragment in the support
 * manager, which is the screen on display.
 */
package app.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.audio.GameSettings;
import com.brivirex.billiards.R;
import com.brivirex.billiards.android.MainActivity;
import com.google.android.material.button.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static com.brivirex.billiards.android.StartRunner.act;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main menu through MainActivity: each button's job, and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private FragmentActivity activity;

    /** A fresh start of the program: a new activity and settings read from the stored file. */
    static FragmentActivity start() {
        // Without this reset, the cached instance from an earlier activity would hide whether a
        // setting was really persisted.
        GameSettings.instance = null;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment top(FragmentActivity activity) {
        final List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Throws if the manager holds no fragments yet.
        return fragments.get(fragments.size() - 1);
    }

    @Before
    public void setUp() {
        activity = start();
    }

    @Test
    public void playAndSetupOpenOnTheBackStackAndBackReturns() {
        assertEquals("v1.2", ((TextView) activity.findViewById(R.id.textViewAppVersion)).getText().toString());
        act(activity, "click:buttonPlay");
        assertTrue(top(activity) instanceof PlayFragment);
        act(activity, "back");
        assertTrue(top(activity) instanceof MainFragment);
        act(activity, "click:buttonGameSetup");
        assertTrue(top(activity) instanceof SetupFragment);
        act(activity, "click:buttonBack");
        assertTrue(top(activity) instanceof MainFragment);
        // Back on the main menu moves the task to the background instead of finishing the
        // activity.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        act(activity, "back");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playTappedAsTheAppIsLeftOpensOnReturn() {
        // Keeps its own controller so the lifecycle can be stepped by hand around the click.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.buttonPlay).performClick();
        controller.pause().stop();
        // The click lands just before the activity stops. Even after 500 ms of looper time the
        // Play screen has not replaced the main menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(top(controller.get()) instanceof MainFragment);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the activity is started and resumed again, the deferred navigation runs and Play is
        // on top.
        assertTrue(top(controller.get()) instanceof PlayFragment);
    }

    @Test
    public void soundToggleIsSavedAtOnceAndSurvivesANewActivity() {
        final MaterialButton sound = activity.findViewById(R.id.buttonSound);
        // Sound starts enabled, shown by the button's selected state.
        assertTrue(sound.isSelected());
        act(activity, "click:buttonSound");
        assertFalse(sound.isSelected());
        assertEquals(R.drawable.ic_volume_off, shadowOf(sound.getIcon()).getCreatedFromResId());
        // The new value is written to preferences under sounds_enabled at click time, before any
        // lifecycle event.
        assertFalse(activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("sounds_enabled", true));
        final FragmentActivity next = start();
        assertFalse(((MaterialButton) next.findViewById(R.id.buttonSound)).isSelected());
        // A fresh start reads the stored value back into both the button and the reloaded
        // settings.
        assertFalse(GameSettings.getInstance(null).isSoundEnabled());
    }

    @Test
    public void quitFinishesTheActivity() {
        act(activity, "click:buttonQuit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensTheChooserWithSubjectAndMessage() {
        act(activity, "click:buttonShare");
        // The share button starts a chooser wrapping a text/plain send intent.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the game", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Russian billiards v1.2", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play Russian pyramid billiards with me!", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
