/*
 * Dialog fragment where the user places a marker on an OffsetImage. onCreateView inflates the
 * layout, wires the reset and set buttons to listeners that hold this fragment, and seeds the
 * marker from the "x" and "y" float arguments. Those listeners reach the image through
 * findChildView, which caches lookups in offsetViews until onDestroyView clears them. The dialog
 * opens without a title bar and, on start, is sized to 70% of the screen height.
 */
package app.ui.controls.offset;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.badlogic.gdx.math.Vector2;
import com.brivirex.billiards.R;
import com.brivirex.billiards.android.game.widgets.OffsetImage;
import com.google.android.material.button.MaterialButton;

import java.util.LinkedHashMap;
import java.util.Map;

import app.util.UiUtilsKt;

public final class OffsetDialogFragment extends DialogFragment {
	public static final int VERSION = 0;

	public final String tag = OffsetDialogFragment.class.getSimpleName();

	/**
	 * Keyed by view id. Entries point into the current view tree, so they are valid only while
	 * that tree exists.
	 */
	public Map<Integer, View> offsetViews = new LinkedHashMap<>();

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing here stops a recreated view from being served views from the destroyed
		// hierarchy.
		offsetViews.clear();
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();

		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				WindowManager windowManager = window.getWindowManager();
				if (windowManager != null) {
					Point screenSize = UiUtilsKt.getScreenSize(windowManager);

					// Set the height to 70% of screen height
					int height = (int) (screenSize.y * 0.7);
					// Width wraps the content. For example, a screen 2000 px tall gives a height
					// of (int)(2000 * 0.7) = 1400 px.
					window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, height);
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();
		if (window != null) {
			// requestFeature must run before any content is added to the window. That is why it is
			// called here, during dialog creation, and not in onStart.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}

		return dialog;
	}

	/**
	 * Returns the cached view for id, or else searches the fragment's root view and caches a hit.
	 * It returns null when there is no root view yet or no view matches. Misses are not cached, so
	 * later calls search again.
	 */
	public View findChildView(int id) {
		View targetView = this.offsetViews.get(id);
		if (targetView == null) {
			targetView = this.getView();
			if (targetView != null) {
				targetView = targetView.findViewById(id);
				if (targetView != null) {
					this.offsetViews.put(id, targetView);
				} else {
					targetView = null;
				}
			}
		}
		return targetView;
	}

	public OffsetDialogFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_offset, container, false);

		((MaterialButton) view.findViewById(R.id.buttonReset))
				.setOnClickListener(new ResetOffsetClickListener(this));
		((MaterialButton) view.findViewById(R.id.buttonSet))
				.setOnClickListener(new SetOffsetClickListener(this));

		Bundle args = getArguments();
		if (args != null) {
			// A missing key defaults to 0, so supplying only one coordinate puts the other at 0.
			// With no arguments at all, the image keeps its own initial marker.
			float x = args.getFloat("x", 0.0f);
			float y = args.getFloat("y", 0.0f);

			((OffsetImage) view.findViewById(R.id.offsetImage))
					.setInitMarkerNormalizedPosition(new Vector2(x, y));
		}

		return view;
	}
}
