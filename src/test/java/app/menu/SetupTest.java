/*
 * Checks the Setup screen reached from a fresh main menu, reading values back from both the
 * widgets and the JSON stored under game_setup. stored() parses that JSON through GameSetup's
 * companion fromJson, so whole setups are compared with equals. Each test starts its own activity
 * through start(), so the values restored on screen come from storage rather than from a cached
 * instance.
 */
package app.menu;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivirex.billiards.R;
import com.brivirex.billiards.core.network.GameSetup;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static app.menu.MainMenuTest.start;
import static app.menu.MainMenuTest.top;
import static com.brivirex.billiards.android.StartRunner.act;
import static org.junit.Assert.*;

/** The Setup screen through the main menu: saved on leaving, restored, clamped and defaulted. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private static String name(FragmentActivity activity, int id) {
        // Name fields are TextInputLayouts; the text is read from the EditText inside them.
        return ((TextInputLayout) activity.findViewById(id)).getEditText().getText().toString();
    }

    private static boolean checked(FragmentActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static GameSetup stored() {
        return GameSetup.Companion.fromJson(RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("game_setup", ""));
    }

    @Test
    public void valuesAreSavedOnLeavingAndRestoredOnReturn() {
        FragmentActivity activity = start();
        // A one-element array lets the lambda set the flag.
        final boolean[] result = {false};
        // Listens for the result that SetupFragment publishes under its own name when the screen
        // is left.
        activity.getSupportFragmentManager().setFragmentResultListener("SetupFragment", activity,
                (key, bundle) -> result[0] = true);
        act(activity, "click:buttonGameSetup");
        assertEquals("player1", name(activity, R.id.textInputPlayer1));
        // Each string is one act step: type sets a field's text, and click presses the view named
        // after the colon.
        for (String action : new String[] {"type:textInputPlayer1=Ann", "type:textInputPlayer2=Bob",
                "click:buttonLimit90", "click:buttonPlayer2", "click:checkBoxTimeout", "click:checkBoxRule0",
                "click:buttonBack"}) {
            act(activity, action);
        }
        assertTrue(result[0]);
        // Arguments are names, time limit, duel, Player 1 breaks, timeout, rule 0, rule 1 and rule
        // 2. Choosing Player 2 cleared the break flag, the clicks turned timeout off and rule 0
        // on, and rule 1 stayed on untouched.
        assertEquals(new GameSetup("Ann", "Bob", 90, false, false, false, true, true, false), stored());

        activity = start();
        act(activity, "click:buttonGameSetup");
        assertEquals("Ann", name(activity, R.id.textInputPlayer1));
        assertEquals("Bob", name(activity, R.id.textInputPlayer2));
        assertEquals(R.id.buttonLimit90,
                ((MaterialButtonToggleGroup) activity.findViewById(R.id.buttonGroupTimeLimit)).getCheckedButtonId());
        assertEquals(R.id.buttonPlayer2,
                ((MaterialButtonToggleGroup) activity.findViewById(R.id.buttonGroupPlayer)).getCheckedButtonId());
        assertFalse(checked(activity, R.id.checkBoxTimeout));
        assertTrue(checked(activity, R.id.checkBoxRule0));
    }

    @Test
    public void blankNameLongNameAndUnknownTimeLimitAreDefaultedAndClamped() {
        // The stored JSON holds only one name and a time limit of 45. No button matches 45, so the
        // screen falls back to 60.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("game_setup", "{\"playerName1\":\"Ann\",\"timeLimit\":45}").commit();
        final FragmentActivity activity = start();
        act(activity, "click:buttonGameSetup");
        assertEquals(R.id.buttonLimit60,
                ((MaterialButtonToggleGroup) activity.findViewById(R.id.buttonGroupTimeLimit)).getCheckedButtonId());
        act(activity, "type:textInputPlayer1=  ");
        // A blank name is replaced at once by the default "Player 1".
        assertEquals("Player 1", name(activity, R.id.textInputPlayer1));
        act(activity, "type:textInputPlayer2=Bartholomew Smith");
        // Back saves in the same way as the Back button.
        act(activity, "back");
        assertEquals("Player 1", stored().getPlayerName1());
        // Names are cut to 15 characters: "Bartholomew Smith" has 17, so "Bartholomew Smi" is
        // stored.
        assertEquals("Bartholomew Smi", stored().getPlayerName2());
        assertEquals(60, stored().getTimeLimit());
    }

    @Test
    public void duelRule2TimeLimitAndHelpDialogs() {
        final FragmentActivity activity = start();
        act(activity, "click:buttonGameSetup");
        act(activity, "click:checkBoxDuel");
        assertFalse(activity.findViewById(R.id.buttonPlayer1).isEnabled());
        // In a duel the choice of who breaks is disabled.
        assertFalse(activity.findViewById(R.id.buttonPlayer2).isEnabled());
        act(activity, "click:checkBoxRule1");
        act(activity, "click:checkBoxRule2");
        assertTrue(checked(activity, R.id.checkBoxRule1));
        // Checking rule 2 forces rule 1 on and locks its checkbox.
        assertFalse(activity.findViewById(R.id.checkBoxRule1).isEnabled());
        act(activity, "click:buttonLimit60");
        assertEquals(R.id.buttonLimit60,
                ((MaterialButtonToggleGroup) activity.findViewById(R.id.buttonGroupTimeLimit)).getCheckedButtonId());
        final SetupFragment setup = (SetupFragment) top(activity);
        act(activity, "click:buttonHelpRule0");
        // Each help button shows the fragment's own dialog field, so the latest dialog can be
        // compared by identity.
        assertSame(setup.helpDialogRule0, ShadowDialog.getLatestDialog());
        act(activity, "back");
        act(activity, "click:buttonHelpRule2");
        assertSame(setup.helpDialogRule2, ShadowDialog.getLatestDialog());
        assertTrue(setup.helpDialogRule2.isShowing());
    }
}
