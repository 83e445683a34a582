/*
 * Click listener that forces the clicked view into the checked state when it is a MaterialButton;
 * clicks on any other kind of view do nothing.
 */
package app.network.lan;

import android.view.View;

import com.google.android.material.button.MaterialButton;

public final class CheckedButtonListener implements View.OnClickListener {
    /**
     * Shared instance: the listener has no fields, so one object can serve every button.
     */
    public static final CheckedButtonListener INSTANCE = new CheckedButtonListener();

    @Override
    public final void onClick(View view) {
        MaterialButton button;
        if (view instanceof MaterialButton) {
            button = (MaterialButton) view;
        } else {
            button = null;
        }
        if (button != null) {
            button.setChecked(true);
        }
    }
}
