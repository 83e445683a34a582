/*
 * Turns the selected time limit button into a number and stores it in the setup preferences
 * whenever a button in the group becomes checked.
 */
package app.menu;

import androidx.annotation.NonNull;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class TimeLimitGroupListener
    implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    
    @NonNull
    public final SetupFragment fragment;
    
    public TimeLimitGroupListener ( @NonNull SetupFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onButtonChecked (
        @NonNull MaterialButtonToggleGroup group,
        int checkedId,
        boolean isChecked ) {
        
        // Uncheck events carry the previous button's id and are skipped, so only the new choice is
        // saved.
        if ( isChecked ) {
            
            int duration;
            // buttonLimit30 maps to 30 and buttonLimit90 to 90; any other id falls to the default
            // branch, so a third button in the group, or an unexpected id, yields 60.
            switch ( checkedId ) {
                case R.id.buttonLimit30: {
                    duration = 30;
                    break;
                }
                case R.id.buttonLimit90: {
                    duration = 90;
                    break;
                }
                default: {
                    duration = 60;
                    break;
                }
            }
            
            fragment.preferences.setup.setTimeLimit( duration );
            
        }
        
    }
    
}
