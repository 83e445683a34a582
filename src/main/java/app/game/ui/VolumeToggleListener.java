/*
 * Reacts to the volume button's checked state: checked shows ic_volume_on and unchecked shows
 * ic_volume_off. The same boolean is written to settings.soundsEnabled when the fragment has
 * settings.
 */
package app.game.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButton;

import kotlin.jvm.internal.Intrinsics;

public final class VolumeToggleListener implements MaterialButton.OnCheckedChangeListener {

    public final GameFragment fragment;

    public VolumeToggleListener(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(MaterialButton materialButton, boolean checked) {
        GameFragment this$0 = this.fragment;
        int defaultIndex = GameFragment.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        int resId;
        Context cxt;
        if (checked) {
            // requireContext throws when the fragment has no attached context.
            cxt = this$0.requireContext();
            resId = R.drawable.ic_volume_on;
        } else if (!checked) {
            cxt = this$0.requireContext();
            resId = R.drawable.ic_volume_off;
        } else {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        Drawable icon = cxt.getDrawable(resId);
        // The icon changes before settings is checked, so the icon follows the button even when
        // settings is null.
        materialButton.setIcon(icon);
        if (this$0.settings != null) {
            this$0.settings.soundsEnabled = checked;
        }
    }
}
