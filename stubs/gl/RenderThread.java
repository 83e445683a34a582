/*
 * GL render-thread stand-in (tests and the start runner). On a device the GLSurfaceView's render
 * thread calls AndroidGraphics.onSurfaceCreated/onSurfaceChanged/onDrawFrame with a live OpenGL ES
 * context; under Robolectric no surface ever comes, so this thread plays that part: it calls those
 * callbacks of a fragment's AndroidGraphics, one frame per 25 ms of game time, with a GL that
 * reports success where libGDX checks (limits, version/extension strings, shader compile and link
 * status) and otherwise passes on to libGDX's own AndroidGL20. Between frames the calling (main)
 * thread runs its queued UI work, so the game's posts to the UI land as on a device. While the
 * backend waits for its pause or destroy frame (fragment paused or removed), this thread draws it.
 */
package gl;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class RenderThread {
    /** Game time per driven frame: 40 frames a second, the longest step the table takes. */
    public static final long FRAME_NANOS = 25_000_000L;

    public final AndroidGraphics graphics;
    public final View view;
    private final GL10 gl10;
    private final BlockingQueue<FutureTask<?>> tasks = new LinkedBlockingQueue<>();
    private long downTime;

    private RenderThread(AndroidFragmentApplication fragment) {
        graphics = (AndroidGraphics) fragment.getGraphics();
        view = graphics.getView();
        gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString")
                        ? ((int) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "stand-in") : null);
        Thread thread = new Thread(this::loop, "GLThread stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs the frames asked for; between them, the frames the backend waits for. Ends with the surface. */
    private void loop() {
        try {
            while (true) {
                // A device's render thread draws continuously, but this one draws only the frames
                // it is asked for. The exception is while AndroidGraphics' pause or destroy flag
                // is set: it then draws every 2 ms and ends after a destroy frame.
                FutureTask<?> task = tasks.poll(2, TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                } else if (flag("pause") || flag("destroy")) {
                    boolean last = flag("destroy");
                    graphics.onDrawFrame(gl10);
                    if (last) return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Gives the fragment's GL view a surface of the view's size (or 1280x720 before layout). */
    public static RenderThread start(AndroidFragmentApplication fragment) {
        RenderThread r = new RenderThread(fragment);
        int width = r.view.getWidth() > 0 ? r.view.getWidth() : 1280;
        int height = r.view.getHeight() > 0 ? r.view.getHeight() : 720;
        r.run(() -> {
            r.graphics.onSurfaceCreated(r.gl10, null);
            r.graphics.setGL20(gl(Gdx.gl20));
            r.graphics.onSurfaceChanged(r.gl10, width, height);
        });
        return r;
    }

    /** Draws n frames, letting the main thread run its queued work after each. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            run(() -> {
                // Backdating lastFrameTime gives every driven frame a delta of about 25 ms of game
                // time, whatever real time passed, whereas on a device the delta is the real time
                // between frames.
                setField("lastFrameTime", System.nanoTime() - FRAME_NANOS);
                graphics.onDrawFrame(gl10);
            });
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws frames until done holds (true) or timeoutMillis of real time pass (false). */
    public boolean framesUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            frames(1);
            SystemClock.sleep(2);
        }
        return true;
    }

    /** A touch on the GL view, as the finger gives it (MotionEvent.ACTION_DOWN/MOVE/UP). */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        frames(1);
    }

    /** Finger down at (x0, y0), moved in steps to (x1, y1), lifted there. */
    public void drag(float x0, float y0, float x1, float y1, int steps) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void run(Runnable task) {
        try {
            FutureTask<?> future = new FutureTask<>(task, null);
            tasks.add(future);
            future.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean flag(String name) {
        try {
            Field f = AndroidGraphics.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(graphics);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private void setField(String name, long value) {
        try {
            Field f = AndroidGraphics.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setLong(graphics, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static final AtomicInteger ids = new AtomicInteger();

    /** libGDX's GL with the answers a GPU gives where libGDX checks them (and object ids). */
    private static GL20 gl(GL20 real) {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glGetIntegerv": {
                    int pname = (int) args[0];
                    if (pname == GL20.GL_MAX_TEXTURE_IMAGE_UNITS || pname == GL20.GL_MAX_TEXTURE_SIZE) {
                        IntBuffer out = (IntBuffer) args[1];
                        // Fixed limits of 4096 for GL_MAX_TEXTURE_SIZE and 16 texture units, where
                        // a GPU reports its own.
                        out.put(out.position(), pname == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 16);
                        return null;
                    }
                    break;
                }
                case "glGetString":
                    return (int) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
                case "glGetShaderiv": case "glGetProgramiv": {
                    int pname = (int) args[1];
                    IntBuffer out = (IntBuffer) args[2];
                    // Compile and link status always read 1 and info logs are empty, so every
                    // shader passes whatever its source; any other parameter reads 0.
                    out.put(out.position(), pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                    return null;
                }
                case "glGetShaderInfoLog": case "glGetProgramInfoLog":
                    return "";
                case "glGenBuffer": case "glGenTexture": case "glGenFramebuffer": case "glGenRenderbuffer":
                case "glCreateShader": case "glCreateProgram":
                    return ids.incrementAndGet();
                case "glGenBuffers": case "glGenTextures": case "glGenFramebuffers": case "glGenRenderbuffers": {
                    IntBuffer out = (IntBuffer) args[1];
                    for (int i = 0; i < (int) args[0]; i++) out.put(out.position() + i, ids.incrementAndGet());
                    return null;
                }
                default:
                    break;
            }
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
