/*
 * Stateless static helpers for draining a coroutine channel, measuring usable screen size, showing
 * a country flag and reading the locale's country. Several helpers take their receiver as the
 * first parameter and check it under the name "<this>". The methods share no state and can be
 * called in any order.
 */
package app.util;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import app.game.ui2.UiElement;
import app.game.ui2.UiListener;

import kotlinx.coroutines.channels.ReceiveChannel;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

public final class UiUtilsKt {

    /** Removes all pending elements from the channel, so that it is empty when this function returns. */
    public static final void drain(ReceiveChannel<? extends Object> channel) {
        Intrinsics.checkNotNullParameter(channel, "<this>");

        // The loop stops at the first null that poll() returns.
        while (true) {
            // poll also returns null once the channel is closed normally, which ends the loop. If
            // the channel was closed with a failure, poll throws that cause instead.
            Object value = channel.poll();
            if (value == null) {
                break;
            }
        }
    }

    public static final Point getScreenSize(WindowManager windowManager) {
        Intrinsics.checkNotNullParameter(windowManager, "<this>");
        // API 30 and up uses the current window metrics. Older versions fall back to
        // Display.getSize.
        if (Build.VERSION.SDK_INT  >=  30) {
            Insets insets;
            WindowInsets currentInsets = windowManager.getCurrentWindowMetrics().getWindowInsets();
            Intrinsics.checkNotNullExpressionValue(currentInsets, "currentWindowMetrics.windowInsets");
            Insets barInsets = currentInsets.getInsets(WindowInsets.Type.navigationBars());
            Intrinsics.checkNotNullExpressionValue(barInsets, "windowInsets.getInsets(W…ts.Type.navigationBars())");
            DisplayCutout cutout = currentInsets.getDisplayCutout();
            if (cutout != null) {
                Insets cutoutInsets = Insets.of(
                        cutout.getSafeInsetLeft(),
                        cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(),
                        cutout.getSafeInsetBottom()
                );
                // Takes the larger inset on each side, so a side is not subtracted twice when the
                // navigation bar and the cutout overlap.
                insets = Insets.max(barInsets, cutoutInsets);
                Intrinsics.checkNotNullExpressionValue(insets, "max(insets, Insets.of(sa…tRight, safeInsetBottom))");
            } else {
                insets = barInsets;
            }

            int insetsWidth = (insets.right + insets.left);
            int insetsHeight = (insets.top + insets.bottom);

            // For bounds of 1080x2400 with an 80 px top cutout and a 126 px bottom bar, the result
            // is 1080x2194.
            return new Point(
                    windowManager.getCurrentWindowMetrics().getBounds().width() - insetsWidth,
                    windowManager.getCurrentWindowMetrics().getBounds().height() - insetsHeight);
        } else {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            return size;
        }
    }

    public static final void setCountryFlag(AppCompatImageView imageView, Context context, String countryCode) {
        Intrinsics.checkNotNullParameter(imageView, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(countryCode, "countryCode");

        // Any exception during the lookup is swallowed, and the current image stays in place.
        try {
            // Only two-letter codes are tried. Anything else leaves the image unchanged.
            if (countryCode.length()  ==  2) {
                int resId;
                Locale locale = Locale.US;
                Intrinsics.checkNotNullExpressionValue(locale, "US");
                // Lowercasing with Locale.US keeps the result independent of the device locale,
                // whose case rules can differ.
                String lang = countryCode.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lang, "this as java.lang.String).toLowerCase(locale)");
                // The drawable is looked up by name as an underscore plus the code, so "DE"
                // becomes "_de". getIdentifier returns 0 when no such drawable exists, and the
                // image is then left alone.
                if ((resId = context.getResources().getIdentifier("_" + lang, "drawable", context.getPackageName()))  !=  0) {
                    imageView.setImageResource(resId);
                }
            }
        } catch (Exception ignored) {}
    }

    /** Calls setData on the listener with a null value. */
    public static void setDataDefault(UiListener uiListener, UiElement uiElement, Object obj, int mask, Object obj2) {
        // The obj, mask and obj2 parameters are not read.
        uiListener.setData(uiElement, null);
    }

    /** The user's country as an ISO 3166 code, from the current locale. */
    public static String countryCode(Context context) {
        // Takes the first locale in the configuration's list. getCountry may return a value that
        // is not two letters long, and setCountryFlag then leaves the image unchanged.
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }
}
