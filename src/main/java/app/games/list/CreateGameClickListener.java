/*
 * Handles the host's create tap. It marks the room as CREATE_REQUESTED, turns the local player and
 * a copy of the game setup into JSON, and asks the controller to create the room with the
 * fragment's stored password.
 */
package app.games.list;

import android.view.View;

import com.brivirex.billiards.core.network.GameSetup;
import com.brivirex.billiards.core.network.PlayerInfo;

import app.audio.GameSettings;
import kotlin.jvm.internal.Intrinsics;

public final class CreateGameClickListener implements View.OnClickListener {
   public final GameRoomFragment owner;

   public CreateGameClickListener(GameRoomFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      GameRoomFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      PlayerInfo player1 = this$0.localPlayer;
      // The local player, settings and setup must all be present; otherwise nothing changes.
      if (player1 != null) {
         GameSettings settings = this$0.settings;
         if (settings != null) {
            GameSetup setup = settings.setup;
            if (setup != null) {
               // The state changes before anything is sent, and it stays changed even when there
               // is no controller to send to.
               this$0.updateUiForState(GameRoomFragment.RoomState.CREATE_REQUESTED);
               String player1Data = player1.toJson();
               String setupData = setup.toJson();
               // Send a copy of the setup without the second player's name.
               GameSetup copy = GameSetup.Companion.fromJson(setupData);
               // setPlayerName2 acts on the parsed object, so settings.setup keeps its second
               // name.
               copy.setPlayerName2("");
               String copyData = copy.toJson();
               GameRoomFragment.RoomController controller = this$0.controller;
               if (controller != null) {
                  controller.createRoom(player1Data, copyData, this$0.password);
               }

            }
         }
      }
   }
}
