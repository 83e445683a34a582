/*
 * Writes a string into one of three labels picked by UiElement: LABEL_TIMER maps to textViewTimer,
 * LABEL_PLAYER_LEFT to textViewPlayerLeft and LABEL_PLAYER_RIGHT to textViewPlayerRight. Other
 * elements, or a label that findCachedView does not find, leave the screen unchanged.
 */
package app.game.ui;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.game.ui2.UiElement;

import com.brivirex.billiards.R;

import kotlin.jvm.internal.Intrinsics;

public final class SetWidgetTextRunnable implements Runnable {

    public final UiElement widget;

    public final GameFragment fragment;

    public final String text;

    public SetWidgetTextRunnable(UiElement widget, GameFragment fragment, String text) {
        this.widget = widget;
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final void run() {
        UiElement widget = this.widget;
        GameFragment this$0 = this.fragment;
        String text = this.text;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(widget, "$widget");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // The text must be non-null, like the element and the fragment. Any null throws before a
        // view is touched.
        Intrinsics.checkNotNullParameter(text, "$text");

        TextView view;
        switch (widget) {
            case LABEL_TIMER:
                view = (AppCompatTextView) this$0.findCachedView(R.id.textViewTimer);
                if (view == null)
                    return;
                break;
            case LABEL_PLAYER_LEFT:
                view = (AppCompatTextView) this$0.findCachedView(R.id.textViewPlayerLeft);
                if (view == null)
                    return;
                break;
            case LABEL_PLAYER_RIGHT:
                view = (AppCompatTextView) this$0.findCachedView(R.id.textViewPlayerRight);
                if (view == null)
                    return;
                break;
            default:
                return;
        }

        // For example, LABEL_TIMER with text "0:45" shows exactly that string in textViewTimer.
        view.setText(text);
    }
}
