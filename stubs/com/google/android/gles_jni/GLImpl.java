/*
 * Device stand-in (tests only): replaces android-all's GLImpl, whose static init reaches a native
 * GL library that Robolectric does not have. EGL10.EGL_NO_CONTEXT builds one; nothing calls it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * An empty class implementing only GL, where android-all's GLImpl also implements GL10 and GL11
 * through native calls.
 */
public class GLImpl implements GL {
}
