/*
 * Handles the host's accept tap in the game room. With a controller present, it disables both the
 * accept and reject buttons, shows player 1's mark and sets the loading indicator from whether
 * both marks are visible. Only then does it call controller.acceptGame. Without a controller,
 * nothing on screen changes.
 */
package app.games.list;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Marks player 1 as accepted and accepts the game.
 */
public final class AcceptGameClickListener implements View.OnClickListener {
   public final GameRoomFragment owner;

   public AcceptGameClickListener(GameRoomFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View it) {
      GameRoomFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      GameRoomFragment.RoomController controller = this$0.controller;
      // A null controller leaves both buttons enabled and sends nothing.
      if (controller != null) {
         MaterialButton acceptButton = (MaterialButton)this$0.findCachedView(R.id.buttonAccept);
         // Both choices are locked so that neither an accept nor a reject can follow this tap.
         acceptButton.setEnabled(false);
         ((MaterialButton)this$0.findCachedView(R.id.buttonReject)).setEnabled(false);
         AppCompatImageView player1Accepted = (AppCompatImageView)this$0.findCachedView(R.id.imageViewPlayer1Accepted);
         Intrinsics.checkNotNullExpressionValue(player1Accepted, "imageViewPlayer1Accepted");
         player1Accepted.setVisibility(0);
         LinearProgressIndicator loadingIndicator = (LinearProgressIndicator)this$0.findCachedView(R.id.loadingIndicator);
         Intrinsics.checkNotNullExpressionValue(loadingIndicator, "loadingIndicator");
         AppCompatImageView player1Check = (AppCompatImageView)this$0.findCachedView(R.id.imageViewPlayer1Accepted);
         Intrinsics.checkNotNullExpressionValue(player1Check, "imageViewPlayer1Accepted");
         boolean bothAccepted;
         // Player 1's mark was set visible just above, so the result follows player 2's mark. If
         // player 2's mark is visible (0), the indicator is shown; if it is hidden, the indicator
         // becomes GONE (8).
         if (player1Check.getVisibility() == 0) {
            AppCompatImageView player2Accepted = (AppCompatImageView)this$0.findCachedView(R.id.imageViewPlayer2Accepted);
            Intrinsics.checkNotNullExpressionValue(player2Accepted, "imageViewPlayer2Accepted");
            bothAccepted = player2Accepted.getVisibility() == 0;
         } else {
            bothAccepted = false;
         }

         loadingIndicator.setVisibility(bothAccepted ? 0 : 8);
         controller.acceptGame();
      }

   }
}
