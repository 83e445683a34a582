/*
 * Dialog button handler in the host room. It takes the password typed into the fragment's password
 * dialog, trims it, stores it on the fragment and refreshes the setup info.
 * CreateGameClickListener later sends that stored password with createRoom.
 */
package app.games.list;

import android.content.DialogInterface;
import android.text.Editable;

import androidx.appcompat.app.AlertDialog;

import com.brivirex.billiards.R;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PasswordConfirmListener implements DialogInterface.OnClickListener {
   public final GameRoomFragment owner;

   public PasswordConfirmListener(GameRoomFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dlg, int which) {
      GameRoomFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      AlertDialog dialog = this$0.passwordDialog;
      TextInputEditText passwordInput;
      Editable text;
      if (dialog != null && (passwordInput = (TextInputEditText)dialog.findViewById(R.id.textInputPassword)) != null) {
         text = passwordInput.getText();
      } else {
         text = null;
      }

      // A missing dialog, input field or text leaves the stored password untouched. Trimming turns
      // "  abc " into "abc", and a blank entry becomes an empty string.
      if (text != null) {
         this$0.password = StringsKt.trim(text.toString()).toString();
         this$0.refreshSetupInfo();
      }

   }
}
