/*
 * Hosts the libGDX game view together with the Android controls and dialogs around it.
 * onCreateView builds every dialog up front and creates the Game only when a mode and setup were
 * passed to the four-argument constructor. After that, button listeners and the engine drive the
 * screen. The engine reaches the screen through the UiListener methods, each of which posts a
 * Runnable to the main looper. activeDialog holds the single dialog showDialog allows at once and
 * dismissDialogs clears it, while onDestroyView dismisses and drops every dialog and the view
 * cache.
 */
package app.game.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentKt;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.math.Vector2;
import com.brivirex.billiards.R;
import com.brivirex.billiards.core.network.GameSetup;
import com.google.android.material.button.MaterialButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.audio.Game;
import app.audio.GameSettings;
import app.audio.PyramidMode;
import app.game.ui2.UiElement;
import app.game.ui2.UiListener;
import app.net.session.MessageChannel;
import app.network.jobs.PyramidGame;
import app.ui.controls.offset.OffsetDialogFragment;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GameFragment extends AndroidFragmentApplication implements UiListener {
    public static final int DEFAULT_INDEX = 0;

    public final String tag = GameFragment.class.getSimpleName();
    /**
     * Receives PLAYER_LEFT_GAME with the player channel when the end-game confirmation is
     * accepted; it is null after the no-argument constructor, and leaving then reports nothing.
     */
    public GameEventListener exitCallbacks;
    /**
     * Selects which buttons the pause and game-over dialogs keep; when null, that setup and the
     * creation of gameApp are both skipped.
     */
    public PyramidMode gameType;
    public GameSetup gameSetup;
    public MessageChannel player;
    /**
     * Created in onCreateView only when gameType and gameSetup are both non-null, so code reaching
     * the engine through this field checks it for null first.
     */
    public Game gameApp;
    /**
     * Set in onAttach, which runs before onCreateView reads it for the sound button;
     * dismissDialogs saves it.
     */
    public GameSettings settings;
    public AlertDialog pauseDialog;
    public AlertDialog gameOverDialog;
    public AlertDialog waitingDialog;
    public AlertDialog restartDialog;
    public AlertDialog endGameDialog;
    public AlertDialog connectionLostDialog;
    public AlertDialog opponentLeftDialog;
    /**
     * The dialog currently shown through showDialog; while it is non-null, further showDialog
     * calls are dropped.
     */
    public AlertDialog activeDialog;
    /**
     * Dismissed and dropped in onDestroyView so the offset overlay does not outlive the game view.
     */
    public OffsetDialogFragment overlay;
    /**
     * Set by the first ShowLoadingTask run so that later runs return at once.
     */
    public boolean loadingShown;
    /**
     * Maps view ids to found views for findCachedView; cleared in onDestroyView because its
     * entries belong to the destroyed hierarchy.
     */
    public Map<Integer, View> viewCache;

    /**
     * The framework needs this constructor to recreate the fragment; with it, gameType and
     * gameSetup stay null, so no game and no mode-specific buttons are set up.
     */
    public GameFragment() {
        super();
        viewCache = new LinkedHashMap<>();
    }

    public GameFragment(GameEventListener exitGameCallbacks,
                        PyramidMode gameType,
                        GameSetup gameSetup,
                        MessageChannel player) {
        // Chains to the no-argument constructor so viewCache exists before the fields below are
        // set.
        this();

        exitCallbacks = exitGameCallbacks;
        this.gameType = gameType;
        this.gameSetup = gameSetup;
        this.player = player;
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Each dialog gets its own builder; the custom layouts are inflated against the container
        // only for layout parameters and are not attached to it.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        View dialog = inflater.inflate(R.layout.dialog_paused, container, false);

        MaterialButton volumeSwitch = dialog.findViewById(R.id.buttonSound);
        // The listener is added before the stored state is applied below, so setChecked can
        // already trigger it when the stored value differs from the layout default.
        volumeSwitch.addOnCheckedChangeListener(new VolumeToggleListener(this));
        GameSettings settings = this.settings;
        // settings is null only if onAttach has not run, and the button then keeps its layout
        // state.
        if (settings != null) {
            MaterialButton volumeOnOff = dialog.findViewById(R.id.buttonSound);
            volumeOnOff.setChecked(settings.isSoundEnabled());
        }
        MaterialButton buttonResume = dialog.findViewById(R.id.buttonResume);
        buttonResume.setOnClickListener(new ResumeClickListener(this));

        MaterialButton buttonRestart = dialog.findViewById(R.id.buttonRestart);
        buttonRestart.setOnClickListener(new DismissDialogClickListener(this));

        // Only LOCAL_PYRAMID keeps Restart in the pause dialog. This switch throws for any mode other
        // than the two handled, so a new PyramidMode value needs a case here and in the game-over
        // switch below.
        PyramidMode gameType = this.gameType;
        if (gameType != null) {
            Button buttonRestart1 = dialog.findViewById(R.id.buttonRestart);
            switch (gameType) {
                case LOCAL_PYRAMID:
                    buttonRestart1.setVisibility(View.VISIBLE);
                    break;
                case NETWORK_PYRAMID:
                    buttonRestart1.setVisibility(View.GONE);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        MaterialButton buttonEndGame = dialog.findViewById(R.id.buttonEndGame);
        buttonEndGame.setOnClickListener(new SwitchPanelClickListener(this));
        builder.setView(dialog);
        // Not cancelable, so Back leaves the dialog open and only its buttons close it.
        builder.setCancelable(false);

        pauseDialog = builder.create();

        AlertDialog.Builder builder2 = new AlertDialog.Builder(requireContext());
        View dialog2 = inflater.inflate(R.layout.dialog_game_over, container, false);
        // Only LOCAL_PYRAMID and NETWORK_PYRAMID can reach this point, because the switch above has already
        // thrown for any other non-null mode. Each case hides the button group it does not wire.
        if (gameType != null) {
            // There is no default branch here; a null gameType leaves both button groups visible
            // and unwired.
            switch (gameType) {
                case LOCAL_PYRAMID:
                    LinearLayoutCompat remoteButtons = dialog2.findViewById(R.id.layoutRemoteButtons);
                    remoteButtons.setVisibility(View.GONE);

                    MaterialButton restartButton = dialog2.findViewById(R.id.buttonRestart);
                    restartButton.setOnClickListener(new SwitchAltDialogClickListener(this));

                    MaterialButton endGameButton = dialog2.findViewById(R.id.buttonEndGame);
                    endGameButton.setOnClickListener(new SwitchTopDialogClickListener(this));
                    break;
                case NETWORK_PYRAMID:
                    LinearLayoutCompat localButtons = dialog2.findViewById(R.id.layoutLocalButtons);
                    localButtons.setVisibility(View.GONE);

                    MaterialButton okButton = dialog2.findViewById(R.id.buttonOk);
                    okButton.setOnClickListener(new GameOverClickListener(this));
                    break;
            }
        }
        builder2.setView(dialog2);
        builder2.setCancelable(false);
        gameOverDialog = builder2.create();

        AlertDialog.Builder builder3 = new AlertDialog.Builder(requireContext());
        View dialog3 = inflater.inflate(R.layout.dialog_waiting_opponent, container, false);
        // The waiting dialog reuses the buttonEndGame id for its cancel action.
        MaterialButton cancelButton = dialog3.findViewById(R.id.buttonEndGame);
        cancelButton.setOnClickListener(new SwitchDialogClickListener(this));
        builder3.setView(dialog3);
        builder3.setCancelable(false);
        waitingDialog = builder3.create();

        AlertDialog.Builder builder4 = new AlertDialog.Builder(requireContext(),
                R.style.AlertDialogStyle);
        builder4.setMessage(R.string.restart_game_question);

        // This confirmation stays cancelable: its Cancel button goes to the shared
        // CancelDialogClickListener, while a cancel by Back goes through ShowOnCancelListener
        // instead.
        builder4.setNegativeButton(android.R.string.cancel, CancelDialogClickListener.INSTANCE);
        builder4.setPositiveButton(android.R.string.ok, new RestartClickListener(this));
        builder4.setOnCancelListener(new ShowOnCancelListener(this));
        restartDialog = builder4.create();

        AlertDialog.Builder builder5 = new AlertDialog.Builder(requireContext(),
                R.style.AlertDialogStyle);
        builder5.setMessage(R.string.end_game_question);
        // Same shape as the restart confirmation; OK leaves the game through
        // LeaveGameClickListener.
        builder5.setNegativeButton(android.R.string.cancel, DismissCancelListener.INSTANCE);
        builder5.setPositiveButton(android.R.string.ok, new LeaveGameClickListener(this));
        builder5.setOnCancelListener(new ReshowOnCancelListener(this));
        endGameDialog = builder5.create();

        AlertDialog.Builder builder6 = new AlertDialog.Builder(requireContext(),
                R.style.AlertDialogStyle);
        // The two network dialogs are not cancelable and offer only OK, so the user has to
        // acknowledge them.
        builder6.setMessage("Connection lost");
        builder6.setPositiveButton(android.R.string.ok, new DisconnectClickListener(this));
        builder6.setCancelable(false);
        connectionLostDialog = builder6.create();

        AlertDialog.Builder builder7 = new AlertDialog.Builder(requireContext(),
                R.style.AlertDialogStyle);
        builder7.setMessage("Opponent left the game");
        builder7.setPositiveButton(android.R.string.ok, new OpponentLeftClickListener(this));
        builder7.setCancelable(false);
        opponentLeftDialog = builder7.create();


        View friendlyGameView = inflater.inflate(R.layout.fragment_game, container, false);
        PyramidMode gameType1 = this.gameType;
        if (gameType1 != null) {
            GameSetup gameSetup = this.gameSetup;
            if (gameSetup != null) {
                // player may still be null here; only the mode and setup are required to start the
                // engine.
                gameApp = new Game(this, gameType1, gameSetup, player);
                FrameLayout frameLayout = friendlyGameView.findViewById(R.id.gameView);
                Game game = gameApp;
                AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
                // useWakelock keeps the screen on while the game view is shown.
                config.useWakelock = true;
                // initializeForView starts the libGDX backend for the game and returns its view,
                // which is placed in the gameView container.
                frameLayout.addView(initializeForView(game, config));
            }
        }

        AppCompatImageButton menuButton = friendlyGameView.findViewById(R.id.buttonMenu);
        menuButton.setOnClickListener(new PauseClickListener(this));

        AppCompatImageButton removalButton = friendlyGameView.findViewById(R.id.buttonRemoval);
        removalButton.setOnClickListener(new RemovalButtonClickListener(this));

        AppCompatImageButton nextButton = friendlyGameView.findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(new NextClickListener(this));

        AppCompatImageButton offsetButton = friendlyGameView.findViewById(R.id.buttonOffset);
        offsetButton.setOnClickListener(new ShowPositionDialogClickListener(this));

        AppCompatImageButton aimingButton = friendlyGameView.findViewById(R.id.buttonAiming);
        aimingButton.setOnClickListener(new AimingButtonClickListener(friendlyGameView, this));


        AppCompatImageButton powerButton = friendlyGameView.findViewById(R.id.buttonPower);
        powerButton.setOnClickListener(new PowerButtonClickListener(friendlyGameView, this));

        // Each toggle is set selected and then unselected, so both buttons start unselected.
        AppCompatImageButton aimingButton2 = friendlyGameView.findViewById(R.id.buttonAiming);
        aimingButton2.setSelected(true);
        AppCompatImageButton powerButton2 = friendlyGameView.findViewById(R.id.buttonPower);
        powerButton2.setSelected(true);
        AppCompatImageButton aimingButton3 = friendlyGameView.findViewById(R.id.buttonAiming);
        aimingButton3.setSelected(false);
        AppCompatImageButton powerButton3 = friendlyGameView.findViewById(R.id.buttonPower);
        powerButton3.setSelected(false);

        return friendlyGameView;
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // Reads the private SharedPreferences file "preferences" and hands it to GameSettings'
        // shared instance; onAttach runs before onCreateView in the fragment lifecycle.
        AndroidPreferences preferences =
                new AndroidPreferences(context.getSharedPreferences("preferences", Context.MODE_PRIVATE));
        settings = GameSettings.Companion.getInstance(preferences);
    }

    @Override
    public void setEnabled(@NotNull UiElement widget, boolean enabled) {
        // Like the other UiListener methods below, this posts to the main looper so views are
        // touched only on the UI thread, whatever thread the engine calls from; posts made from
        // one thread run in call order.
        new Handler(Looper.getMainLooper()).post(new EnableButtonTask(widget, this, enabled));
    }

    @Override
    public void setBallCount(@NotNull UiElement widget, int count) {
        new Handler(Looper.getMainLooper()).post(new SetBallCountRunnable(widget, this, count));
    }

    @Override
    public void showLoading() {
        // Repeated calls are harmless because ShowLoadingTask returns early once loadingShown is
        // set.
        new Handler(Looper.getMainLooper()).post(new ShowLoadingTask(this));
    }

    @Override
    public void setHighlighted(@NotNull UiElement widget, boolean highlighted) {
        new Handler(Looper.getMainLooper()).post(new HighlightLabelRunnable(widget, this, highlighted));
    }

    @Override
    public void dismissDialog(@NotNull UiElement dialog) {
        new Handler(Looper.getMainLooper()).post(new DialogActionRunnable(dialog, this));
    }

    @Override
    public void hideLoading() {
        new Handler(Looper.getMainLooper()).post(new FadeInRunnable(this));
    }

    @Override
    public void setText(@NotNull UiElement widget, @NotNull String text) {
        new Handler(Looper.getMainLooper()).post(new SetWidgetTextRunnable(widget, this, text));
    }

    @Override
    public void setShown(@NotNull UiElement button, boolean shown) {
        new Handler(Looper.getMainLooper()).post(new WidgetVisibilityTask(shown, button, this));
    }

    @Override
    public void clickButton(@NotNull UiElement button) {
        new Handler(Looper.getMainLooper()).post(new ButtonClickTask(button, this));
    }

    @Override
    public void setData(@NotNull UiElement dialog, @Nullable Object data) {
        new Handler(Looper.getMainLooper()).post(new DialogShowTask(dialog, this, data));
    }

    @Override
    public void onDestroyView() {
        // dismissDialogs runs first to clear activeDialog and save settings; each dialog is then
        // dismissed and its field nulled before super.onDestroyView, so no dialog window outlives
        // the view, and the next onCreateView rebuilds them.
        dismissDialogs();
        OffsetDialogFragment overlay1 = overlay;
        if (overlay1 != null) {
            overlay1.dismiss();
        }
        overlay = null;
        AlertDialog endGameDialog1 = endGameDialog;
        if (endGameDialog1 != null) {
            endGameDialog1.dismiss();
        }
        endGameDialog = null;
        AlertDialog restartDialog1 = restartDialog;
        if (restartDialog1 != null) {
            restartDialog1.dismiss();
        }
        restartDialog = null;
        AlertDialog waitingDialog1 = waitingDialog;
        if (waitingDialog1 != null) {
            waitingDialog1.dismiss();
        }
        waitingDialog = null;
        AlertDialog pauseDialog1 = pauseDialog;
        if (pauseDialog1 != null) {
            pauseDialog1.dismiss();
        }
        pauseDialog = null;
        AlertDialog gameOverDialog1 = gameOverDialog;
        if (gameOverDialog1 != null) {
            gameOverDialog1.dismiss();
        }
        gameOverDialog = null;
        AlertDialog connectionLostDialog1 = connectionLostDialog;
        if (connectionLostDialog1 != null) {
            connectionLostDialog1.dismiss();
        }
        connectionLostDialog = null;
        AlertDialog opponentLeftDialog1 = opponentLeftDialog;
        if (opponentLeftDialog1 != null) {
            opponentLeftDialog1.dismiss();
        }
        opponentLeftDialog = null;
        super.onDestroyView();
        // Cleared after the hierarchy is gone, so findCachedView looks views up again in any new
        // view.
        viewCache.clear();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so getView is non-null here and the ShowLoadingTask posted at
        // the end can find the loading views.
        super.onViewCreated(view, savedInstanceState);

        // Receives the cue ball position chosen in the offset dialog
        final class OffsetResultListener extends Lambda<Unit> implements Function2<String, Bundle, Unit> {
            OffsetResultListener() {
                super(2);
            }

            @Override
            public Unit invoke(String requestKey, Bundle result) {
                Bundle bundle = result;
                // Missing keys read as 0f, so a result without x and y places the cue ball at (0,
                // 0).
                float x = bundle.getFloat("x", 0f);
                float y = bundle.getFloat("y", 0f);
                Game app = gameApp;
                if (app != null) {
                    // The engine belongs to the render thread; the result arrives on the UI thread.
                    PyramidGame game = (PyramidGame) app.getGameControl();
                    postRunnable(() -> game.setCueBallPosition(new Vector2(x, y)));
                }
                return Unit.INSTANCE;
            }
        }

        // Fires for results set under the "OffsetDialog" key and stays bound to this fragment's
        // lifecycle.
        FragmentKt.setFragmentResultListener(this, "OffsetDialog", new OffsetResultListener());

        new Handler(Looper.getMainLooper()).post(new ShowLoadingTask(this));
    }

    /**
     * Highlighting tints the background orange; clearing passes a null tint list, which removes
     * the tint so the drawable's own colors show. A null view or background does nothing in either
     * case.
     */
    public static final void applyTint(boolean highlighted, GameFragment fragment, View view) {
        if (highlighted) {
            if (view != null) {
                Drawable drawable = view.getBackground();
                if (drawable != null) {
                    drawable.setTint(ContextCompat.getColor(fragment.requireContext(), R.color.orange));
                    return;
                }
            }
            return;
        }

        if (view != null) {
            Drawable drawable2 = view.getBackground();
            if (drawable2 != null) {
                drawable2.setTintList(null);
            }
        }
    }

    /**
     * Disabled views are dimmed to 60% opacity and enabled views are restored to full opacity; a
     * null view is ignored.
     */
    public final void setViewEnabled(View view, boolean isEnabled) {
        if (view != null) {
            view.setEnabled(isEnabled);
            view.setAlpha(isEnabled ? 1f : 0.6f);
        }
    }

    /**
     * Closes both confirmations and the active dialog, then clears activeDialog so showDialog
     * accepts a new one, and saves settings. Dismissing a dialog that is not showing has no
     * effect.
     */
    public final void dismissDialogs() {
        AlertDialog restartDialog1 = restartDialog;
        if (restartDialog1 != null) {
            restartDialog1.dismiss();
        }
        AlertDialog endGameDialog1 = endGameDialog;
        if (endGameDialog1 != null) {
            endGameDialog1.dismiss();
        }
        AlertDialog activeDialog1 = activeDialog;
        if (activeDialog1 != null) {
            activeDialog1.dismiss();
        }
        activeDialog = null;
        GameSettings config = settings;
        if (config != null) {
            config.save();
        }
    }

    /**
     * Shows at most one dialog at a time, and a request made while activeDialog is set is dropped
     * rather than queued. For example, while the pause dialog is active a game-over request is
     * ignored. Passing null shows nothing and leaves activeDialog null.
     */
    public final void showDialog(AlertDialog dialog) {
        if (activeDialog != null) {
            return;
        }

        if (dialog != null) {
            dialog.show();
        }
        activeDialog = dialog;
    }

    public View findCachedView(int id) {
        // computeIfAbsent stores nothing when the lookup yields null, so a lookup made before the
        // view exists, or for an id not in it, is retried on the next call instead of caching
        // null.
        return viewCache.computeIfAbsent(id, (i) -> {
            View view = getView();
            return view != null ? view.findViewById(i) : null;
        });
    }
}
