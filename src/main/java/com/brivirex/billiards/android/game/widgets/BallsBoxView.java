/*
 * Shows up to eight ball icons in a row over a box background, with the number set through
 * setCount. onSizeChanged scales the ball bitmap and precomputes the slot positions, and onDraw
 * paints the scaled bitmap at the first count slots. Before the first size change there is neither
 * a scaled bitmap nor any slot, so nothing is drawn.
 */
package com.brivirex.billiards.android.game.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brivirex.billiards.R;

import kotlin.ranges.IntRange;

import java.util.ArrayList;

public final class BallsBoxView extends FrameLayout {
    public int count;

    public final Bitmap ball = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ball);
    public final ArrayList<PointF> ballPositions = new ArrayList<>();
    public Bitmap scaledBall;

    public final int getCount() {
        return count;
    }

    /**
     * Out-of-range values are clamped rather than rejected, so -3 becomes 0 and 12 becomes 8.
     */
    public final void setCount(int count) {
        if (count < 0)
            count = 0;
        else if (count > 8)
            count = 8;

        this.count = count;

        postInvalidate();
    }

    public BallsBoxView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.drawable.ic_balls_box);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // only the first `count` positions are drawn
        final ArrayList<PointF> visiblePositions = new ArrayList<>();
        int index = 0;
        for (final PointF ballPosition : ballPositions) {
            if (index < count)
                visiblePositions.add(ballPosition);
            index++;
        }

        for (final PointF ballPosition : visiblePositions) {
            final Bitmap bitmap = scaledBall;
            if (bitmap != null)
                canvas.drawBitmap(bitmap, ballPosition.x, ballPosition.y, null);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float scale;
        float scaledW;
        float scaledH;

        // The ball is scaled to half the view height, keeping its proportions; for example h=40
        // with a 40x40 ball gives scale 0.5 and scaledW=scaledH=20.
        scale = (float) h / (2 * ball.getHeight());
        scaledW = ball.getWidth() * scale;
        scaledH = ball.getHeight() * scale;

        scaledBall = Bitmap.createScaledBitmap(ball, (int) scaledW, (int) scaledH,
                true);

        ballPositions.clear();
        for (final int i : new IntRange(0, 8)) {
            // IntRange is inclusive, so nine slots are built for i from 0 to 8. They are spaced
            // 1.25 ball widths apart after a quarter-width left margin, and a top of scaledH/2
            // centers the half-height ball vertically: with scaledW=scaledH=20, slot i is at
            // (25i+5, 10), covering y 10 to 30 in a 40-px view.
            ballPositions.add(new PointF((scaledW + (scaledW / 4f)) * i + (scaledW / 4f), scaledH / 2f));
        }
    }
}
