package app.games.list;

import java.util.Comparator;

import common.util.CoroutineUtilsKt;

public final class ByNameComparator<T> implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      // Orders items by timestampCreated; both arguments must be GamesListAdapter.GameItem.
      return CoroutineUtilsKt.compareValues(((GamesListAdapter.GameItem)first).timestampCreated, ((GamesListAdapter.GameItem)second).timestampCreated);
   }
}
