/*
 * Applies a ball count to one of two BallsBoxView widgets chosen by UiElement: BALL_BOX_LEFT uses
 * ballBoxLeft and BALL_BOX_RIGHT uses ballBoxRight. Any other element, or a view that
 * findCachedView does not find, ends the run with no change.
 */
package app.game.ui;

import com.brivirex.billiards.R;
import com.brivirex.billiards.android.game.widgets.BallsBoxView;

import app.game.ui2.UiElement;

import kotlin.jvm.internal.Intrinsics;

public final class SetBallCountRunnable implements Runnable {

    public final UiElement widget;

    public final GameFragment fragment;

    public final int count;

    public SetBallCountRunnable(UiElement widget, GameFragment fragment, int count) {
        this.widget = widget;
        this.fragment = fragment;
        this.count = count;
    }

    @Override
    public final void run() {
        UiElement widget = this.widget;
        GameFragment this$0 = this.fragment;
        int count = this.count;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(widget, "$widget");
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        BallsBoxView view;

        switch (widget) {
            case BALL_BOX_LEFT:
                view = (BallsBoxView) this$0.findCachedView(R.id.ballBoxLeft);
                if (view == null)
                    return;
                break;
            case BALL_BOX_RIGHT:
                view = (BallsBoxView) this$0.findCachedView(R.id.ballBoxRight);
                if (view == null)
                    return;
                break;
            default:
                return;
        }

        // Reached only with a found view. For example, BALL_BOX_RIGHT with count 3 calls
        // setCount(3) on ballBoxRight. The count is passed through without any range check here.
        view.setCount(count);
    }
}
