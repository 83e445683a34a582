/*
 * Device stand-in (tests only): replaces android-all's EGLContext on the test class path. The real
 * one builds com.google.android.gles_jni.EGLImpl, whose static init reaches a native EGL library
 * that Robolectric does not have. This EGL answers as a device with one config and a current
 * context would; no GL work happens behind it (gl.RenderThread plays the render thread).
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL11.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglChooseConfig":
                        // Reports one matching config but puts no EGLConfig into the configs
                        // array, where real EGL writes the chosen configs; eglGetError here always
                        // answers EGL_SUCCESS.
                        if (args[4] != null) ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglGetError":
                        return EGL10.EGL_SUCCESS;
                    case "eglInitialize": case "eglTerminate": case "eglMakeCurrent": case "eglSwapBuffers":
                    case "eglDestroyContext": case "eglDestroySurface": case "eglWaitGL": case "eglWaitNative":
                        return true;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "EGL stand-in";
                    default:
                        return method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
