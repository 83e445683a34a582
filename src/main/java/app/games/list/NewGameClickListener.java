/*
 * Click handler on the games list whose two steps run in a fixed order. The screen state switches
 * synchronously, and then GameRoomOpener is launched in the view lifecycle's scope.
 */
package app.games.list;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Switches the screen and starts GameRoomOpener.
 */
public final class NewGameClickListener implements View.OnClickListener {
   public final InternetGamesListFragment owner;

   public NewGameClickListener(InternetGamesListFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View v) {
      InternetGamesListFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      // The state is switched before the launch, so it is already NEW_GAME_OR_JOINED when
      // GameRoomOpener starts.
      this$0.updateScreen(InternetGamesListFragment.ScreenState.NEW_GAME_OR_JOINED);
      LifecycleOwner viewLifecycleOwner = this$0.getViewLifecycleOwner();
      Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "viewLifecycleOwner");
      CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), null, 0, new GameRoomOpener(this$0, null), 3, null);
   }
}
