/*
 * Sorts games-list items smallest timestamp first by comparing their timestamps; it casts both
 * arguments to Item, so any other element type throws ClassCastException.
 */
package app.games.list;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ByTimestampComparator<T> implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      // Orders items by timestamp; both arguments must be GamesListAdapter.Item.
      return ComparisonsKt.compareValues(((GamesListAdapter.Item)first).getTimestamp(), ((GamesListAdapter.Item)second).getTimestamp());
   }
}
