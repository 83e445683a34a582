/*
 * Records which player breaks first whenever a button in the first-strike toggle group becomes
 * checked.
 */
package app.menu;

import androidx.annotation.NonNull;

import com.brivirex.billiards.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class FirstStrikeGroupListener
    implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    
    @NonNull
    public final SetupFragment fragment;
    
    public FirstStrikeGroupListener ( @NonNull SetupFragment fragment ) {
        
        this.fragment = fragment;
        
    }
    
    @Override
    public final void onButtonChecked (
        @NonNull MaterialButtonToggleGroup group,
        int checkedId,
        boolean isChecked ) {
        
        // Uncheck events, such as the one for the button losing its selection, are skipped, so
        // only the newly checked id is stored.
        if ( isChecked ) {
            
            // True only for buttonPlayer1; any other checked id in the group stores false.
            fragment.preferences.setup.setFirstStrikePlayer1(
                checkedId == R.id.buttonPlayer1 );
            
        }
        
    }
    
}
