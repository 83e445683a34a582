/*
 * Handles the game setup button in the host room by disabling it and launching DelayedNavigation
 * in the view lifecycle's coroutine scope.
 */
package app.games.list;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;

import app.util.CoroutineUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GameSetupClickListener implements View.OnClickListener {
   public final GameRoomFragment owner;

   public GameSetupClickListener(GameRoomFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      GameRoomFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      ((MaterialButton)this$0.findCachedView(R.id.buttonGameSetup)).setEnabled(false);
      LifecycleOwner viewLifecycleOwner = this$0.getViewLifecycleOwner();
      Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "viewLifecycleOwner");
      // The button was disabled first, so further taps can't start another DelayedNavigation while
      // this one is pending. getViewLifecycleOwner above throws if the fragment has no view.
      CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), null, 0, new DelayedNavigation(this$0, null), 3, null);
   }
}
