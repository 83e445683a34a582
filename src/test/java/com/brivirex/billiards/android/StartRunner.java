/*
 * Launches MainActivity under Robolectric with native graphics, replays the actions through act,
 * and saves a PNG of the window at the start and after each action. pass moves the main looper
 * forward in TICK steps and asks frameDriver to draw a frame for each visible libGDX fragment, so
 * Android views and game screens both advance. It also sleeps for real when realTime is set. find
 * looks up id names in an open dialog before the window, and shot draws that dialog centered over
 * the window. act, pass and find are public so other tests reuse them, without the frame driver or
 * real time.
 */
package com.brivirex.billiards.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

import gl.RenderThread;
import radio.WifiDirectRadio;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner: launches MainActivity as its host would, plays the user's actions from the
 * system property "actions" and saves a PNG of the window after each one under
 * target/start-runner/&lt;run&gt;/ (run: the system property "run", else time and process id).
 * The device's Wi-Fi address is the system property "wifi", else 127.0.0.1 (loopback).
 * Actions, separated by ';':
 * click:ID | type:ID=TEXT (then the keyboard's action key) | back (closes an open dialog first) |
 * touch:X,Y | drag:X1,Y1,X2,Y2 (screen pixels) |
 * wait:ID (until that view shows, at most 30 s) | wait:MS |
 * permission:grant|deny (the user answers the system's permission dialog) |
 * peer:NAME=ADDRESS, group:owner@ADDRESS|client@ADDRESS (the peer device, through the Wi-Fi
 * Direct radio stand-in, stubs/radio: it comes into range; the group forms, owner at ADDRESS).
 * Left out of the normal test run (surefire exclude); run with -Dtest=StartRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    /** Time that passes in one step: the main looper's clock, real threads and one frame. */
    static final long TICK = 16;
    /** Time let pass after each action, longer than the screens' switch delays. */
    static final long SETTLE = 500;

    /**
     * Drives one frame of a libGDX screen that is up: the runner sets the render stand-in
     * (stubs/gl/RenderThread) here; tests leave it idle.
     */
    public static Consumer<AndroidFragmentApplication> frameDriver = fragment -> { };

    /** Whether real time passes with the main looper's (the runner: yes; tests reuse it without). */
    static boolean realTime;

    @Test
    public void run() throws Exception {
        // Set first, so every pass in this run sleeps alongside the looper and real threads such
        // as sockets keep up.
        realTime = true;
        // A one-element array lets the lambda keep and replace its RenderThread. A new one starts
        // when none exists yet or the fragment's graphics differ from the ones the current thread
        // drives.
        final RenderThread[] render = {null};
        frameDriver = fragment -> {
            if (render[0] == null || render[0].graphics != fragment.getGraphics()) {
                render[0] = RenderThread.start(fragment);
            }
            render[0].frames(1);
        };
        final WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Uses the "wifi" property if given, else loopback, as the device's Wi-Fi address.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(System.getProperty("wifi", "127.0.0.1")));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The host device has Wi-Fi Direct.
        final FeatureInfo wifiDirect = new FeatureInfo();
        wifiDirect.name = PackageManager.FEATURE_WIFI_DIRECT;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(wifiDirect);
        final FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // By default the run name joins the current milliseconds and the process id, so separate
        // runs write to separate folders.
        final String run = System.getProperty("run",
                System.currentTimeMillis() + "-" + ProcessHandle.current().pid());
        final File dir = new File("target/start-runner/" + run);
        dir.mkdirs();
        int n = 0;
        // Lets the start screen settle before the first screenshot.
        pass(activity, SETTLE);
        shot(activity, new File(dir, String.format("%02d-start.png", n++)));
        // Skips empty entries, from a blank property or a stray ';', and they take no screenshot
        // number.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (action.trim().isEmpty()) continue;
            act(activity, action.trim());
            // The file name is a two-digit index and then the action, with each run of other
            // characters turned into '_'. For example, click:buttonPlay as the first action
            // becomes 01-click_buttonPlay.png.
            shot(activity, new File(dir, String.format("%02d-%s.png", n++,
                    action.trim().replaceAll("[^A-Za-z0-9=,.-]+", "_"))));
        }
        System.out.println("StartRunner: " + n + " screenshots in " + dir.getAbsolutePath());
    }

    /** Plays one action, then lets the program run for {@link #SETTLE} ms. */
    public static void act(FragmentActivity activity, String action) {
        // Splits on the first ':' only, so the argument may hold colons. An action with no ':'
        // gets an empty argument.
        final String[] kv = action.split(":", 2);
        final String arg = kv.length > 1 ? kv[1] : "";
        switch (kv[0]) {
            case "click": {
                final View v = find(activity, arg);
                // Fails instead of clicking a hidden or disabled view, so a script cannot do what
                // a user could not.
                if (v == null || !v.isShown() || !v.isEnabled()) {
                    throw new AssertionError("not clickable: " + arg);
                }
                v.performClick();
                break;
            }
            case "type": {
                // In type:ID=TEXT, a missing '=' sets empty text. A TextInputLayout id is also
                // accepted and its inner EditText used, and IME_ACTION_DONE then acts like the
                // keyboard's action key.
                final String[] it = arg.split("=", 2);
                View v = find(activity, it[0]);
                if (v instanceof TextInputLayout) v = ((TextInputLayout) v).getEditText();
                if (!(v instanceof EditText)) throw new AssertionError("no text field: " + it[0]);
                ((EditText) v).setText(it.length > 1 ? it[1] : "");
                ((EditText) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            }
            case "back": {
                final Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog takes back before the activity does.
                if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                else activity.onBackPressed();
                break;
            }
            case "touch": {
                // Both touch and drag take screen pixels dispatched to the window's decor view.
                final float[] p = numbers(arg);
                touch(activity, MotionEvent.ACTION_DOWN, p[0], p[1]);
                touch(activity, MotionEvent.ACTION_UP, p[0], p[1]);
                break;
            }
            case "drag": {
                final float[] p = numbers(arg);
                touch(activity, MotionEvent.ACTION_DOWN, p[0], p[1]);
                // Makes ten moves, each after one TICK, along the straight line. For
                // drag:0,0,100,50 the moves go to (10,5), (20,10) and so on up to (100,50), then
                // the finger lifts there.
                for (int i = 1; i <= 10; i++) {
                    pass(activity, TICK);
                    touch(activity, MotionEvent.ACTION_MOVE,
                            p[0] + (p[2] - p[0]) * i / 10, p[1] + (p[3] - p[1]) * i / 10);
                }
                touch(activity, MotionEvent.ACTION_UP, p[2], p[3]);
                break;
            }
            case "wait":
                // A plain number waits that many ms. Anything else is an id that is checked every
                // TICK until it shows, for up to 30 s of uptimeMillis, which pass moves forward.
                if (arg.matches("\\d+")) {
                    pass(activity, Long.parseLong(arg));
                } else {
                    final long end = SystemClock.uptimeMillis() + 30_000;
                    while (true) {
                        final View v = find(activity, arg);
                        if (v != null && v.isShown()) break;
                        if (SystemClock.uptimeMillis() > end) throw new AssertionError("never shown: " + arg);
                        pass(activity, TICK);
                    }
                }
                break;
            case "permission": {
                final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                final boolean grant = arg.equals("grant");
                // Granting also records the permissions on the application so later checks see
                // them. A deny grants nothing.
                if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                final int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Every requested permission gets the same answer, delivered with the request's
                // own code.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "peer": {
                // In peer:NAME=ADDRESS the name is everything before the first '='.
                final String[] it = arg.split("=", 2);
                WifiDirectRadio.addPeer(activity, it[0], it[1]);
                break;
            }
            case "group": {
                // In group:ROLE@ADDRESS, any role word other than owner makes this device a
                // client.
                final String[] it = arg.split("@", 2);
                WifiDirectRadio.formGroup(activity, it[0].equals("owner"), it[1]);
                break;
            }
            default:
                throw new AssertionError("unknown action: " + action);
        }
        // Every action, wait included, ends with SETTLE ms.
        pass(activity, SETTLE);
    }

    /** Lets ms pass: the main looper's clock and the real one, and a frame per tick. */
    public static void pass(FragmentActivity activity, long ms) {
        // Rounds up to whole ticks: a pass of 20 ms runs two ticks of 16 (32 ms in all), and a
        // pass of 0 runs none.
        for (long t = 0; t < ms; t += TICK) {
            if (realTime) {
                try {
                    Thread.sleep(TICK);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK));
            // Only libGDX fragments that have a view get a frame. frameDriver does nothing unless
            // run has set it.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof AndroidFragmentApplication && f.getView() != null) {
                    frameDriver.accept((AndroidFragmentApplication) f);
                }
            }
        }
        // A final idle runs what is due now, including work the last tick posted, without moving
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id name in the open dialog, else in the activity's window. */
    public static View find(Activity activity, String idName) {
        // Looks in the app's ids first, then in android's, so platform ids such as content also
        // resolve.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(idName, "id", "android");
        if (id == 0) throw new AssertionError("no such id: " + idName);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is used only when it holds this id; otherwise the activity's window is
        // searched.
        final View inDialog = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return inDialog != null ? inDialog : activity.findViewById(id);
    }

    private static float[] numbers(String arg) {
        // Parses comma-separated floats, spaces allowed. The caller reads as many as its action
        // needs.
        final String[] parts = arg.split(",");
        final float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Float.parseFloat(parts[i].trim());
        return out;
    }

    private static void touch(Activity activity, int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and the event is recycled after
        // dispatch.
        final MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Draws the activity's window, and an open dialog's over it, into a PNG. */
    private static void shot(Activity activity, File file) throws Exception {
        final View root = activity.getWindow().getDecorView();
        // Uses at least 1×1, because createBitmap rejects a zero size, which a window that has not
        // been laid out still has.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            final View top = dialog.getWindow().getDecorView();
            // Centers the dialog's window over the activity's window before drawing it on top.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
