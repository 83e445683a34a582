/*
 * Handles the accept tap in the client's game room. It disables the accept button, shows player
 * 2's accepted mark, shows the loading indicator only when both accepted marks are visible, and
 * then calls acceptGame on the fragment's callbacks. Every view change happens before that
 * callback runs. While the fragment has no callbacks, nothing changes.
 */
package app.games.list;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import kotlin.jvm.internal.Intrinsics;

public final class AcceptClickListener implements View.OnClickListener {
   public final InternetGameRoomClientFragment owner;

   public AcceptClickListener(InternetGameRoomClientFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View v) {
      InternetGameRoomClientFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      InternetGameRoomClientFragment.GameRoomClientCallbacks callbacks = this$0.callbacks;
      // With no callbacks the tap is ignored and the accept button stays enabled.
      if (callbacks != null) {
         MaterialButton acceptButton = (MaterialButton)this$0.findViewCached(R.id.buttonAccept);
         // The button is disabled first so that a second tap can't accept again.
         acceptButton.setEnabled(false);
         AppCompatImageView player2Accepted = (AppCompatImageView)this$0.findViewCached(R.id.imageViewPlayer2Accepted);
         Intrinsics.checkNotNullExpressionValue(player2Accepted, "imageViewPlayer2Accepted");
         player2Accepted.setVisibility(0);
         LinearProgressIndicator loadingIndicator = (LinearProgressIndicator)this$0.findViewCached(R.id.loadingIndicator);
         Intrinsics.checkNotNullExpressionValue(loadingIndicator, "loadingIndicator");
         AppCompatImageView player1Accepted = (AppCompatImageView)this$0.findViewCached(R.id.imageViewPlayer1Accepted);
         Intrinsics.checkNotNullExpressionValue(player1Accepted, "imageViewPlayer1Accepted");
         boolean bothAccepted;
         // Player 2's mark was made visible just above, so the outcome follows player 1's mark. If
         // it is visible (0), the indicator becomes VISIBLE; otherwise the indicator becomes GONE
         // (8).
         if (player1Accepted.getVisibility() == 0) {
            AppCompatImageView player2Check = (AppCompatImageView)this$0.findViewCached(R.id.imageViewPlayer2Accepted);
            Intrinsics.checkNotNullExpressionValue(player2Check, "imageViewPlayer2Accepted");
            bothAccepted = player2Check.getVisibility() == 0;
         } else {
            bothAccepted = false;
         }

         loadingIndicator.setVisibility(bothAccepted ? 0 : 8);
         callbacks.acceptGame();
      }

   }
}
