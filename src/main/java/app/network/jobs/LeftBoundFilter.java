/*
 * Steps x left by half a spacing on each call, as the next-value function that
 * PyramidGame.returnBallsFromPocket gives generateSequence, where null ends the sequence.
 */
package app.network.jobs;

import com.badlogic.gdx.math.Rectangle;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Next candidate x to the left, or null once it would leave the table. */
public final class LeftBoundFilter extends Lambda implements Function1
{
    public final float spacing;
    public final Rectangle tableBounds;

    public LeftBoundFilter(final float spacing, final Rectangle bounds) {
        super(1);
        this.spacing = spacing;
        this.tableBounds = bounds;
    }

    @Override
    public Object invoke(final Object x) {
        final Number value = ((Number) x).floatValue() - this.spacing / 2.0f;
        // Width 2 and spacing 0.1 set the limit at −0.9, so from −0.88 the next value −0.93 is
        // refused.
        if (!(value.floatValue() > -this.tableBounds.width / 2.0f + this.spacing)) {
          return null;
        }
        return value;
    }
}
