/*
 * Click handler on the internet screen that launches NavigateBackCoroutine for its
 * InternetFragment, in the scope of that fragment's view lifecycle.
 */
package app.games.list;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import app.util.CoroutineUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LaunchOnClickListener implements View.OnClickListener {
   public final InternetFragment owner;

   public LaunchOnClickListener(InternetFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View v) {
      InternetFragment this$0 = owner;
      Intrinsics.checkNotNullParameter(this$0, "this$0");
      // This works only while the fragment has a view, because getViewLifecycleOwner throws
      // otherwise; the scope it yields is cancelled along with that view.
      LifecycleOwner viewLifecycleOwner = this$0.getViewLifecycleOwner();
      Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "viewLifecycleOwner");
      CoroutineUtilsKt.launch(LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), null, 0, new NavigateBackCoroutine(this$0, null), 3, null);
   }
}
