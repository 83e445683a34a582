/*
 * Dialog button handler on the games list. It joins the game chosen earlier, using the trimmed
 * text of the password dialog as the password, and then forgets that choice.
 */
package app.games.list;

import android.content.DialogInterface;
import android.text.Editable;

import androidx.appcompat.app.AlertDialog;

import com.brivirex.billiards.R;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PasswordSubmitListener implements DialogInterface.OnClickListener {
   public final InternetGamesListFragment owner;

   public PasswordSubmitListener(InternetGamesListFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      InternetGamesListFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      AlertDialog passwordDialog = this$0.passwordDialog;
      TextInputEditText passwordInput;
      Editable text;
      if (passwordDialog != null && (passwordInput = (TextInputEditText)passwordDialog.findViewById(R.id.textInputPassword)) != null) {
         text = passwordInput.getText();
      } else {
         text = null;
      }

      // With no dialog, field or text, selectedGameId is left as it was.
      if (text != null) {
         String password = StringsKt.trim(text.toString()).toString();
         String gameId = this$0.selectedGameId;
         if (gameId != null) {
            // An empty trimmed password is still passed to joinGame.
            this$0.joinGame(gameId, password);
         }

         // The choice is cleared once the text has been read, even when no game id was set, so a
         // later submit can't reuse it.
         this$0.selectedGameId = null;
      }

   }
}
