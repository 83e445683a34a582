/*
 * Opens the host room's password dialog and fills its input with the fragment's current password,
 * with the caret at the end and focus on the field.
 */
package app.games.list;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brivirex.billiards.R;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordFieldClickListener implements View.OnClickListener {
   public final GameRoomFragment owner;

   public PasswordFieldClickListener(GameRoomFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      GameRoomFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      Dialog dialog = this$0.passwordDialog;
      if (dialog != null) {
         dialog.show();
      }

      // The input is looked up only after show, because an AlertDialog's content views are not set
      // up until it has been shown; before that, findViewById finds nothing.
      AlertDialog passwordDialog = this$0.passwordDialog;
      if (passwordDialog != null) {
         EditText input = (TextInputEditText)passwordDialog.findViewById(R.id.textInputPassword);
         if (input != null) {
            input.setText(this$0.password);
            input.setSelection(input.length());
            input.requestFocus();
         }
      }

   }
}
