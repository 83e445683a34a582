/*
 * Maps one of three label widgets to its cached text view and passes it, with the flag and the
 * fragment, to GameFragment.applyTint. The widget, fragment and flag are captured at construction
 * and read only when run is called.
 */
package app.game.ui;

import androidx.appcompat.widget.AppCompatTextView;

import app.game.ui2.UiElement;

import com.brivirex.billiards.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Applies the enabled tint to a text widget. It touches views, so it must run on the main thread.
 */
public final class HighlightLabelRunnable implements Runnable {

    public final UiElement widget;

    public final GameFragment fragment;

    public final boolean enabled;

    public HighlightLabelRunnable(UiElement widget, GameFragment fragment, boolean enabled) {
        this.widget = widget;
        this.fragment = fragment;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        UiElement widget = this.widget;
        GameFragment this$0 = this.fragment;
        boolean enabled = this.enabled;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        // These checks throw at once if either field is null, before any view is looked up, so the
        // switch below never sees a null widget.
        Intrinsics.checkNotNullParameter(widget, "$widget");
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        int resId;
        // Only the timer and the two player labels map to views; any other widget is ignored.
        switch (widget) {
            case LABEL_TIMER:
                resId = R.id.textViewTimer;
                break;
            case LABEL_PLAYER_LEFT:
                resId = R.id.textViewPlayerLeft;
                break;
            case LABEL_PLAYER_RIGHT:
                resId = R.id.textViewPlayerRight;
                break;
            default:
                return;
        }

        // applyTint takes the flag first, then the fragment, then the view; the cast requires each
        // of the three ids to name an AppCompatTextView.
        GameFragment.applyTint(enabled, this$0,
                (AppCompatTextView) this$0.findCachedView(resId));
    }
}
