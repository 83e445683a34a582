/*
 * Click listener for the reset button that moves the offset image's marker back to the normalized
 * position (0, 0), using the fragment's cached view lookup. The dialog stays open and no result is
 * sent.
 */
package app.ui.controls.offset;

import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.brivirex.billiards.R;
import com.brivirex.billiards.android.game.widgets.OffsetImage;

public final class ResetOffsetClickListener implements View.OnClickListener {
	public final OffsetDialogFragment owner;

	public ResetOffsetClickListener(OffsetDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		final OffsetDialogFragment owner = this.owner;

		final int defaultIndex = OffsetDialogFragment.VERSION;

		((OffsetImage) owner.findChildView(R.id.offsetImage))
				.setMarkerNormalizedPosition(new Vector2(0, 0));
	}
}
