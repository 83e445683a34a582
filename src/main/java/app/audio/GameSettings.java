/*
 * Holds the game setup and the sound flag, restored once from preferences and written back by
 * save. The single instance is created lazily through Companion.getInstance. Its constructor
 * parses the setup stored as JSON under game_setup, or fills in defaults, and then reads
 * sounds_enabled. save normalises the player names and the time limit before writing both keys and
 * flushing. Both paths synchronize on the Preferences object, so a save cannot interleave with a
 * restore on the same preferences.
 */
package app.audio;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.brivirex.billiards.core.network.GameSetup;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class GameSettings {

    /**
     * Allowed time limits; save replaces any other value with 60.
     */
    public static final ArrayList<Integer> timeLimits;
    public final String tag;
    public final com.badlogic.gdx.utils.Json json;
    public final Preferences preferences;
    /**
     * SoundEffects reads this before every play call; volatile so a change made on another thread
     * is seen without locking.
     */
    public volatile boolean soundsEnabled;
    public GameSetup setup;

    static {
        Integer[] elements = {30, 60, 90};
        timeLimits = new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * Only the first getInstance call reaches this constructor. A null preferences means the
     * platform store named preferences, which needs Gdx.app to be set.
     */
    private GameSettings(Preferences preferences) {
        this.tag = GameSettings.class.getSimpleName();
        com.badlogic.gdx.utils.Json json = new com.badlogic.gdx.utils.Json();
        json.setOutputType(com.badlogic.gdx.utils.JsonWriter.OutputType.json);
        this.json = json;

        if (preferences == null) {
            preferences = Gdx.app.getPreferences("preferences");
        }
        this.preferences = preferences;
        soundsEnabled = true;

        // Start from a fresh setup so the defaults branch has an object to fill.
        setup = new GameSetup();

        Application application = Gdx.app;
        if (application != null) {
            application.log(tag, "restore");
        }

        GameSetup restoredSetup;
        synchronized (this.preferences) {
            Unit restored = null;
            // When the stored JSON parses to an object, it replaces the setup wholesale; otherwise
            // restored stays null and the defaults are applied.
            restoredSetup = json.fromJson(GameSetup.class, this.preferences.getString("game_setup", ""));
            if (restoredSetup != null) {
                setup = restoredSetup;
                restored = Unit.INSTANCE;
            }
            // Nothing stored yet: fill in the defaults
            if (restored == null) {
                GameSetup defaults = setup;
                defaults.setPlayerName1("player1");
                defaults.setPlayerName2("player2");
                defaults.setTimeLimit(60);
                defaults.setDuel(false);
                defaults.setFirstStrikePlayer1(true);
                defaults.setPenaltyTimeout(true);
                defaults.setPenaltyRule0(false);
                defaults.setPenaltyRule1(true);
                defaults.setPenaltyRule2(false);
                soundsEnabled = true;
            }
            // The stored flag wins over the default set above; a missing key reads as true.
            soundsEnabled = this.preferences.getBoolean("sounds_enabled", true);
        }
    }

    public static final class Companion {
        private Companion() {
            super();
        }

        /**
         * Double-checked lazy creation as in GameAssets. preferences is used only when this call
         * builds the instance and is ignored by later calls; SoundEffects passes null.
         */
        public final GameSettings getInstance(Preferences preferences) {
            GameSettings current = GameSettings.instance;
            GameSettings result;
            if (current == null) {
                synchronized (this) {
                    GameSettings locked = GameSettings.instance;
                    if (locked == null) {
                        GameSettings created = new GameSettings(preferences);

                        GameSettings.instance = created;
                        result = created;
                    } else {
                        result = locked;
                    }
                }
            } else {
                result = current;
            }
            return result;
        }
    }

    public static volatile GameSettings instance = null;

    public static final Companion companion = new Companion();

    /** The same holder under the name Java callers use. */
    public static final Companion Companion = companion;

    public static GameSettings getInstance(Preferences preferences) {
        return companion.getInstance(preferences);
    }

    /** Creates the shared instance from these preferences if there is none yet. */
    public static void initialize(Preferences preferences) {
        companion.getInstance(preferences);
    }

    public final boolean isSoundEnabled() {
        return soundsEnabled;
    }

    /**
     * Normalises the setup in place before persisting, so the setup in memory matches what gets
     * stored.
     */
    public final void save() {
        Application application = Gdx.app;
        if (application != null) {
            application.log(tag, "save");
        }

        synchronized (preferences) {
            // Strip line breaks and tabs from the player names
            String regex = "[\n\r\t]+";

            Pattern pattern = Pattern.compile(regex);
            GameSetup setup1 = setup;
            String playerName1 = setup1.getPlayerName1();
            String replacement = "";
            String cleanedName1 = pattern.matcher(playerName1).replaceAll(replacement);
            setup1.setPlayerName1(cleanedName1);
            GameSetup setup2 = setup;
            String playerName2 = setup2.getPlayerName2();
            String cleanedName2 = pattern.matcher(playerName2).replaceAll(replacement);
            setup2.setPlayerName2(cleanedName2);
            // After stripping, names longer than 15 characters keep only their first 15; a
            // 20-character name keeps characters 0 to 14.
            if (setup.getPlayerName1().length() > 15) {
                GameSetup current = setup;
                String shortened = current.getPlayerName1().substring(0, 15);
                current.setPlayerName1(shortened);
            }
            if (setup.getPlayerName2().length() > 15) {
                GameSetup current = setup;
                String shortened = current.getPlayerName2().substring(0, 15);
                current.setPlayerName2(shortened);
            }
            // An unlisted limit, for example 45, is reset to 60.
            if (!timeLimits.contains(Integer.valueOf(setup.getTimeLimit()))) {
                setup.setTimeLimit(60);
            }
            preferences.putString("game_setup", json.toJson(setup));
            preferences.putBoolean("sounds_enabled", soundsEnabled);
            // flush commits both puts to storage; without it they may not persist.
            preferences.flush();
        }
    }

}
