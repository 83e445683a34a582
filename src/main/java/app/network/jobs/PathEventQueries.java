package app.network.jobs;

import app.game.scene.model.PathEvent;
import app.game.scene.model.PathEventType;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Query functions for path events
 */
public final class PathEventQueries {

    public final String tag = PathEventQueries.class.getSimpleName();

    /**
     * Get first event of the ball touching another ball
     * @param pathEvents the path events collection
     * @param ballNumber the number of the ball to get event for
     * @param minIndex the minimum index (start search from)
     * @return The Pair that contains a Path event object and its index in the path list
     */
    public static final IndexedValue<PathEvent> firstBallTouchAfter(Array<PathEvent> pathEvents, final int ballNumber, final int minIndex) {
        // Keeps only this ball's events from minIndex on. Indices stay those of pathEvents, not of
        // the filtered sequence. Evaluation is lazy and stops at the first match.
        Sequence<IndexedValue<PathEvent>> filtered = SequencesKt.filter(SequencesKt.withIndex(CollectionsKt.asSequence(pathEvents)), new Function1<IndexedValue<PathEvent>, Boolean>() {
            @Override
            public Boolean invoke(IndexedValue<PathEvent> pair) {
                return (pair.getIndex() >= minIndex &&
                        pair.getValue().ballNumber == ballNumber);
            }
        });
        Iterator<IndexedValue<PathEvent>> iterator = filtered.iterator();
        while (iterator.hasNext()) {
            IndexedValue<PathEvent> pair = iterator.next();
            if (pair.getValue().type == PathEventType.BALL_TOUCHED) {
                return pair;
            }
        }
        // Null when this ball has no BALL_TOUCHED event at or after minIndex.
        return null;
    }


    /**
     * Get first border touch event, ignoring the given border
     * @param pathEvents the path events collection
     * @param ballNumber the number of the ball to get event for
     * @param minIndex the minimum index (start search from)
     * @param exceptBorderNumber the number of the border that should be ignored
     * @return The Pair that contains a Path event object and its index in the path list
     */
    public static final IndexedValue<PathEvent> findBorderTouch(Array<PathEvent> pathEvents, final int ballNumber, final int minIndex, final int exceptBorderNumber) {
        // Same filter as firstBallTouchAfter: this ball's events from minIndex, with original
        // indices kept.
        Sequence<IndexedValue<PathEvent>> filtered = SequencesKt.filter(SequencesKt.withIndex(CollectionsKt.asSequence(pathEvents)), new Function1<IndexedValue<PathEvent>, Boolean>() {
            @Override
            public Boolean invoke(IndexedValue<PathEvent> pair) {
                return (pair.getIndex() >= minIndex &&
                        pair.getValue().ballNumber == ballNumber);
            }
        });
        Iterator<IndexedValue<PathEvent>> iterator = filtered.iterator();
        while (iterator.hasNext()) {
            IndexedValue<PathEvent> pair = iterator.next();
            PathEvent event = pair.getValue();
            // Any border number other than exceptBorderNumber is accepted.
            if (event.type == PathEventType.BORDER_TOUCHED && event.touchedBorderNumber != exceptBorderNumber) {
                return pair;
            }
        }
        return null;
    }

    /**
     * Find the first event where the X sign of the ball position changes
     * @param pathEvents the path events collection
     * @param pathEventQueries the queries object used to compare positions
     * @param ballNumber the number of the ball to get event for
     * @param minIndex the minimum index (start search from)
     * @return The Pair that contains a Path event object and its index in the path list
     */
    public static final IndexedValue<PathEvent> findSignChange(Array<PathEvent> pathEvents, final PathEventQueries pathEventQueries, final int ballNumber, final int minIndex) {
        Sequence<IndexedValue<PathEvent>> filtered = SequencesKt.filter(SequencesKt.withIndex(CollectionsKt.asSequence(pathEvents)), new Function1<IndexedValue<PathEvent>, Boolean>() {
            @Override
            public Boolean invoke(IndexedValue<PathEvent> pair) {
                return (pair.getIndex() >= minIndex &&
                        pair.getValue().ballNumber == ballNumber);
            }
        });

        //Look through consecutive event pairs
        Iterator<List<IndexedValue<PathEvent>>> iterator = SequencesKt.windowed(filtered, 2, 1, false).iterator();
        List<IndexedValue<PathEvent>> pair = null;
        while (iterator.hasNext()) {
            List<IndexedValue<PathEvent>> candidate = iterator.next();
            // x exactly 0 never counts as a sign change. Positions -1, 0, 1 give no match.
            if (pathEventQueries.hasOppositeX(
                    candidate.get(0).getValue().position,
                    candidate.get(1).getValue().position
            )) {
                // The second event of the pair is returned as the first point on the new side.
                pair = candidate;
                break;
            }
        }

        //Get second item as the first point at opposite direction
        return pair != null ? pair.get(1) : null;
    }


    /**
     * Check if vectors have opposite X direction
     * @param vector1 First vector
     * @param vector2 Second vector
     * @return True if x different signs
     */
    public final boolean hasOppositeX(Vector3 vector1, Vector3 vector2) {
        //If Vector1 X < 0 && vector2.X > 0
        //OR Vector1 X > 0 && vector2.X < 0
        return (vector1.x < 0.0 && vector2.x > 0.0)
                || (vector1.x > 0.0 && vector2.x < 0.0);
    }

    /**
     * Get maximum possible path of the ball
     * @param pathEvents the path events collection
     * @param ballNumber the number of the ball to get event for
     * @return The distance threshold to decide if the first table border was touched
     */
    public final float calculateMaxDistance(Array<PathEvent> pathEvents, int ballNumber) {
        //Get border touched events
        List<PathEvent> borderTouches = new ArrayList<PathEvent>();
        // Only this ball's border touches count.
        for (PathEvent pathEvent : pathEvents) {
            if (pathEvent.ballNumber == ballNumber && pathEvent.type == PathEventType.BORDER_TOUCHED) borderTouches.add(pathEvent);
        }


        //The distance threshold depends on which borders were touched by the current ball
        int side1 = 0; //number of side 1 touches
        int sideNot1 = 0; //number of touches of sides other than 1 and 4
        for (PathEvent pathEvent : borderTouches) {
            switch (pathEvent.touchedBorderNumber) {
                case 1: side1++; break;
                // Border 4 touches are ignored and count toward neither total.
                case 4: break;
                default: sideNot1++; break;
            }
        }

        //find End position
        PathEvent endPosition = null;
        // Only the first END_POSITION event of this ball is used.
        for (PathEvent pathEvent : pathEvents) {
            if (pathEvent.ballNumber == ballNumber && pathEvent.type == PathEventType.END_POSITION) {
                endPosition = pathEvent;
                break;
            }
        }
        // Exactly one border-1 touch and no touches other than 1 and 4 give 10 + end x. For
        // example, end x -3 gives 7. Otherwise, or with no end event, the result is 20, the
        // tableBounds width.
        return sideNot1 == 0 && side1 == 1 && endPosition != null
                ? 10f + endPosition.position.x //if border 1 was touched
                : 20f; //Equal to table length
    }
}
