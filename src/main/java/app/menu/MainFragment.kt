package app.menu

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import kotlin.coroutines.Continuation
import com.badlogic.gdx.backends.android.AndroidPreferences
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButton
import app.audio.GameSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The first and main screen of the game, providing access to other sub-screens and functions:
 * - sound toggle indicating enabled or disabled audio
 * - play button opens the game screen
 * - setup button used to modify the game settings
 * - quit and share buttons
 */
class MainFragment : Fragment() {

    /** Log tag of this screen */
    private val tag = MainFragment::class.java.simpleName
    /** Used to store inner states and common settings */
    lateinit var preferences: GameSettings

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater the LayoutInflater object that can be used to inflate any views in the fragment
     * @param container this is the parent view that the fragment's UI should be attached to
     * @param savedInstanceState if non-null, this fragment is being re-constructed from a previous saved state as given here
     * @return the View for the fragment's UI, or null.
    */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(tag, "onCreateView: savedInstanceState=$savedInstanceState")
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Called when the fragment is attached to its parent activity.
     * Loads the shared game preferences.
     *
     * @param context the [Context] of the host activity
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Opens the same "preferences" file as SetupFragment, so sound and setup values go through
        // one store.
        preferences = GameSettings.getInstance(AndroidPreferences(
            context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        ))
    }

    /**
     * This method is called when the fragment is presented to the user.
     * It implies the fragment is also now visible on the entire screen.
     */
    override fun onStart() {
        super.onStart()
    }

    /**
     * This method is called when the fragment is no longer visible to the user.
     * It implies the fragment is also now removed from the screen.
     * Be sure to save any edited game settings before actually stopping the process of the screen.
     */
    override fun onStop() {
        // Settings changed on this screen are written out when it stops, including when the play
        // or setup screen replaces it.
        preferences.save() // persist all changes
        super.onStop()
    }

    /**
     * Called immediately after the [onCreateView] method has returned, but before
     * any saved state has been restored in to the view.
     *
     * @param view the [View] returned by [onCreateView]
     * @param savedInstanceState used to restore the state of the task
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ShareAppListener reads this text back as the share subject argument, so changing it
        // changes the shared message.
        view.findViewById<AppCompatTextView>(R.id.textViewAppVersion).text = "v1.2"
        view.findViewById<MaterialButton>(R.id.buttonSound)
            .setOnClickListener(SoundToggleListener(this))
        // PlayClickListener opens the play screen, SetupClickListener opens the setup screen,
        // and QuitClickListener closes the activity.
        view.findViewById<MaterialButton>(R.id.buttonPlay)
            .setOnClickListener(PlayClickListener(this))
        view.findViewById<MaterialButton>(R.id.buttonGameSetup)
            .setOnClickListener(SetupClickListener(this))
        view.findViewById<MaterialButton>(R.id.buttonQuit)
            .setOnClickListener(QuitClickListener(this))
        view.findViewById<MaterialButton>(R.id.buttonShare)
            .setOnClickListener(ShareAppListener(this))
        // requireView works here because the view returned by onCreateView is already set when
        // onViewCreated runs.
        updateSoundButton(preferences.soundsEnabled)
    }

    /** Constants of this screen */
    companion object {
        /** The duration of the page-switch animation */
        private const val PAGE_SWITCH_DELAY = 150L // msec
        /** Placeholder [Int] value */
        private const val NO_VALUE = 0
    }

    /**
     * Updates the sound button's selected state and icon.
     */
    fun updateSoundButton(soundsEnabled: Boolean) {
        // Call only while the view exists, since requireView throws otherwise.
        val button = requireView().findViewById<MaterialButton>(R.id.buttonSound)
        // The selected state and the icon are set together from the same flag.
        button.isSelected = soundsEnabled
        button.icon = ContextCompat.getDrawable(requireContext(),
            if (soundsEnabled) {
                R.drawable.ic_volume_on
            } else R.drawable.ic_volume_off
        )
    }

    /**
     * Waits for the button animation, then replaces this screen with the play screen.
     */
    internal suspend fun mainGameSetupCoroutine() {
        delay(PAGE_SWITCH_DELAY) // delay before switching the ui
        // addToBackStack(null) lets back, and the popBackStack in SetupFragment, return to this
        // screen. Replacing android.R.id.content swaps the whole activity content. It waits until
        // the screen is resumed, as a commit after the state is saved throws.
        whenResumed {
            parentFragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, PlayFragment())
                .commit()
        }
    }

    /**
     * Waits for the button animation, then replaces this screen with the setup screen.
     */
    internal suspend fun mainSetupCoroutine() {
        delay(PAGE_SWITCH_DELAY) // delay before switching the ui
        // Same transaction as for the play screen, so the setup screen also pops back here.
        whenResumed {
            parentFragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, SetupFragment())
                .commit()
        }
    }

    /**
     * Exits the game by closing the parent activity after a short delay.
     */
    internal suspend fun mainQuitCoroutine() {
        // Twice the page-switch delay, 300 ms, passes before the activity closes.
        delay(PAGE_SWITCH_DELAY * 2) // delay for 0.3 seconds
        // activity is null if the fragment was detached during the wait, and the ?. then skips
        // finish.
        activity?.finish()
    }

    /**
     * Interface for handling touch screen mouse clicks.
     */
    private class SoundToggleListener (val context: MainFragment)
        : OnClickListener {
        /**
         * Called when a view has been clicked.
         * The sound setting is persisted immediately.
         *
         * @param v the view that was clicked
         */
        override fun onClick(v: View?) {
            with(context.preferences) {
                // The sound choice is saved at once rather than waiting for onStop.
                soundsEnabled = !soundsEnabled
                context.updateSoundButton(soundsEnabled)
                context.preferences.save() // commit
            }
        }
    }

    /**
     * Interface for handling touch screen mouse clicks.
     */
    private class PlayClickListener (val context: MainFragment)
        : OnClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param v the view that was clicked
         */
        override fun onClick(v: View?) {
            context.lifecycleScope.launch {
                context.mainGameSetupCoroutine()
            }
        }
    }

    /**
     * Interface for handling touch screen mouse clicks.
     */
    private class SetupClickListener (val context: MainFragment)
        : OnClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param v the view that was clicked
         */
        override fun onClick(v: View?) {
            context.lifecycleScope.launch {
                context.mainSetupCoroutine()
            }
        }
    }

    /**
     * Interface for handling touch screen mouse clicks.
     */
    private class QuitClickListener (val context: MainFragment)
        : OnClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param v the view that was clicked
         */
        override fun onClick(v: View?) {
            context.lifecycleScope.launch {
                context.mainQuitCoroutine()
            }
        }
    }

    /**
     * Interface for handling touch screen mouse clicks.
     */
    private class ShareAppListener(val context: MainFragment)
        : OnClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param v the view that was clicked
         */
        override fun onClick(v: View?) {
            // Compose the intent using the extra fields
            val builder = ShareCompat.IntentBuilder(context.requireActivity())
                .setType("text/plain")
                .setChooserTitle(R.string.text_share_title)
                .setSubject(context.getString(R.string.text_share_subject,
                    context.requireView().findViewById<TextView>(R.id.textViewAppVersion).text))
                .setText(context.getString(R.string.text_share_message))
            // The subject embeds the text of textViewAppVersion. requireView and requireActivity
            // throw if the view is gone when the click arrives.
            builder.startChooser() // display the screen chooser
        }
    }
}

/** The coroutine block of the Java [PlayClickListener]: opens the play screen. */
class MainGameSetupCoroutine(private val fragment: MainFragment, completion: Continuation<Unit>?)
    : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.mainGameSetupCoroutine()
}

/** The coroutine block of the Java [SetupClickListener]: opens the setup screen. */
class MainSetupCoroutine(private val fragment: MainFragment, completion: Continuation<Unit>?)
    : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.mainSetupCoroutine()
}

/** The coroutine block of the Java [QuitClickListener]: closes the activity. */
class MainQuitCoroutine(private val fragment: MainFragment, completion: Continuation<Unit>?)
    : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.mainQuitCoroutine()
}
