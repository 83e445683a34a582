/*
 * Click listener for the set button that reads the marker's normalized position and publishes it
 * as a fragment result under "OffsetDialog", with floats "x" and "y". It then dismisses the
 * dialog.
 */
package app.ui.controls.offset;

import android.os.Bundle;
import android.view.View;

import com.brivirex.billiards.R;
import com.brivirex.billiards.android.game.widgets.OffsetImage;

import androidx.fragment.app.FragmentKt;

public final class SetOffsetClickListener implements View.OnClickListener {
	public final OffsetDialogFragment owner;

	public SetOffsetClickListener(OffsetDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		final OffsetDialogFragment owner = this.owner;

		final int defaultIndex = OffsetDialogFragment.VERSION;

		final Bundle result = new Bundle();

		// These are the same keys onCreateView reads, so a caller can pass the returned bundle
		// back as arguments to reopen the dialog at the same position.
		result.putFloat("x", ((OffsetImage) owner.findChildView(R.id.offsetImage)).getMarkerNormalizedPosition().x);
		result.putFloat("y", ((OffsetImage) owner.findChildView(R.id.offsetImage)).getMarkerNormalizedPosition().y);

		final String message = "set: " + ((OffsetImage) owner.findChildView(R.id.offsetImage)).getMarkerNormalizedPosition();

		// setFragmentResult goes through the parent fragment manager. It is called before dismiss,
		// while this fragment is still attached to that manager.
		FragmentKt.setFragmentResult(owner, "OffsetDialog", result);

		owner.dismiss();
	}
}
