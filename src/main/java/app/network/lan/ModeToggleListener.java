/*
 * Reacts to checks in the server/client toggle group. It shows the content layout that matches the
 * checked button and hides the other, finding both through the fragment's cached views.
 */
package app.network.lan;

import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class ModeToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final LanFragment fragment;

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        LanFragment fragment = this.fragment;
        // Uncheck events are ignored, so the layouts change only when a button becomes checked.
        // For example, checking buttonClient hides layoutServerContent and shows
        // layoutClientContent.
        if (isChecked) {
            ((LinearLayoutCompat) fragment.findCachedViewById(R.id.layoutServerContent))
                    .setVisibility(checkedId == R.id.buttonServer ? View.VISIBLE : View.GONE);
            ((LinearLayoutCompat) fragment.findCachedViewById(R.id.layoutClientContent))
                    .setVisibility(checkedId != R.id.buttonClient ? View.GONE : View.VISIBLE);
        }
    }

    public ModeToggleListener(LanFragment fragment) {
        this.fragment = fragment;
    }
}
