package app.menu

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.Continuation
import com.badlogic.gdx.backends.android.AndroidPreferences
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import app.audio.GameSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The last screen with preferences and settings before the game starts.
 * The preferences of multiple players include names, which start first,
 * turn time limit, and game settings such as foul penalties, etc.
 */
class SetupFragment : Fragment() {

    /** Used to store inner states and common settings */
    lateinit var preferences: GameSettings
    private val tag = SetupFragment::class.java.simpleName
    @JvmField var helpDialogRule0: AlertDialog? = null
    @JvmField var helpDialogRule2: AlertDialog? = null

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater the [LayoutInflater] to generate the hierarchy
     * @param container parent [ViewGroup] that this UI should attach
     * @param savedInstanceState used to restore the state of the task
     * @return the generated fragment view for this screen
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Prepare the first help dialog builder
        val builder0 = AlertDialog.Builder(requireContext(), R.style.RulesHelpDialogStyle)
        // The help layout is inflated with attachToRoot false because it becomes the dialog's
        // content, not a child of the fragment container. Both dialogs are rebuilt each time the
        // view is created and replace any earlier references.
        builder0.setView(inflater.inflate(R.layout.part_layout_help_rule0, container, false))
        // A null listener still closes the dialog when OK is pressed.
        builder0.setPositiveButton(android.R.string.ok, null)
        helpDialogRule0 = builder0.create()
        // Prepare the second help dialog builder
        val builder2 = AlertDialog.Builder(requireContext(), R.style.RulesHelpDialogStyle)
        builder2.setView(inflater.inflate(R.layout.part_layout_help_rule2, container, false))
        builder2.setPositiveButton(android.R.string.ok, null)
        helpDialogRule2 = builder2.create()
        return inflater.inflate(R.layout.fragment_setup, container, false)
    }

    /**
     * This method is called when the fragment is no longer visible to the user.
     * It implies the fragment is also now removed from the screen.
     * Be sure to save any edited game settings before actually stopping the process of the screen.
     */
    override fun onStop() {
        // An open help dialog is dismissed here so it does not stay on screen after the setup view
        // is gone. Dismissing one that is not showing does nothing.
        helpDialogRule0?.dismiss()
        helpDialogRule2?.dismiss()
        // The listeners below only change the settings object in memory. This is where those
        // edits, including player names, are written out.
        preferences.save() // commit all changes
        // Settings are saved first, so a listener registered under the key "SetupFragment" is
        // notified only after they are stored. The bundle is empty, so a receiver must read the
        // values from the settings, not from the result.
        parentFragmentManager.setFragmentResult("SetupFragment", Bundle())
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
        view.findViewById<MaterialButton>(R.id.buttonBack)
            .setOnClickListener(SetupBackListener(this))
        // Names are stored only on the keyboard's Done action or Enter; a blank name becomes the
        // default one. Text that is typed and left without Done is not written to the settings.
        view.findViewById<TextInputLayout>(R.id.textInputPlayer1).editText
            ?.setOnEditorActionListener(app.menu.PlayerName1EditorListener(this))
        view.findViewById<TextInputLayout>(R.id.textInputPlayer2).editText
            ?.setOnEditorActionListener(app.menu.PlayerName2EditorListener(this))
        // A time-limit button re-checks itself on click when the tap left the group without it as
        // the checked one. Storing the value is left to TimeLimitGroupListener.
        view.findViewById<MaterialButtonToggleGroup>(R.id.buttonGroupTimeLimit)
            .children.forEach { child ->
                child.setOnClickListener(SelectGroupButtonListener())
            }
        // Clicking a player button forces it checked, so clicking the player already selected
        // cannot leave the group without a first-strike player.
        view.findViewById<MaterialButtonToggleGroup>(R.id.buttonGroupPlayer)
            .children.forEach { child ->
                child.setOnClickListener(SelectButtonListener())
            }
        // These listeners are attached before the stored values are applied below. Applying the
        // values can fire them, and they write the same values back into the settings.
        view.findViewById<MaterialButtonToggleGroup>(R.id.buttonGroupTimeLimit)
            .addOnButtonCheckedListener(TimeLimitGroupListener(this))
        view.findViewById<MaterialButtonToggleGroup>(R.id.buttonGroupPlayer)
            .addOnButtonCheckedListener(FirstStrikeGroupListener(this))
        view.findViewById<AppCompatCheckBox>(R.id.checkBoxDuel)
            .setOnCheckedChangeListener(app.menu.DuelSwitchListener(this))
        view.findViewById<AppCompatCheckBox>(R.id.checkBoxTimeout)
            .setOnCheckedChangeListener(PenaltyTimeoutListener(this))
        view.findViewById<AppCompatCheckBox>(R.id.checkBoxRule0)
            .setOnCheckedChangeListener(PenaltyRule0Listener(this))
        view.findViewById<AppCompatCheckBox>(R.id.checkBoxRule1)
            .setOnCheckedChangeListener(PenaltyRule1Listener(this))
        view.findViewById<AppCompatCheckBox>(R.id.checkBoxRule2)
            .setOnCheckedChangeListener(app.menu.PenaltyRule2Listener(this))
        view.findViewById<MaterialButton>(R.id.buttonHelpRule0)
            .setOnClickListener(ShowRule0HelpListener(this))
        view.findViewById<MaterialButton>(R.id.buttonHelpRule2)
            .setOnClickListener(ShowRule2HelpListener(this))
        // Update screen controls with stored values
        with(preferences.setup) {
            // setText raises no editor action, so restoring the names does not pass through the
            // name listeners.
            view.findViewById<TextInputLayout>(R.id.textInputPlayer1).editText
                ?.setText(playerName1)
            view.findViewById<TextInputLayout>(R.id.textInputPlayer2).editText
                ?.setText(playerName2)
            // Only 30, 60 and 90 have buttons. Any other stored limit, including NO_VALUE (0),
            // shows 60 as selected. If that check fires TimeLimitGroupListener, the stored limit
            // becomes 60.
            view.findViewById<MaterialButtonToggleGroup>(R.id.buttonGroupTimeLimit)
                .check(
                    when(timeLimit) {
                        30 -> R.id.buttonLimit30
                        60 -> R.id.buttonLimit60
                        90 -> R.id.buttonLimit90
                        else -> R.id.buttonLimit60
                    }
                )
            view.findViewById<MaterialButtonToggleGroup>(R.id.buttonGroupPlayer)
                .check(
                    if(isFirstStrikePlayer1) R.id.buttonPlayer1 else R.id.buttonPlayer2
                )
            // Setting isChecked fires the check-box listener only when the state actually changes.
            view.findViewById<AppCompatCheckBox>(R.id.checkBoxDuel).isChecked = isDuel
            view.findViewById<AppCompatCheckBox>(R.id.checkBoxTimeout).isChecked = isPenaltyTimeout
            view.findViewById<AppCompatCheckBox>(R.id.checkBoxRule0).isChecked = isPenaltyRule0
            view.findViewById<AppCompatCheckBox>(R.id.checkBoxRule1).isChecked = isPenaltyRule1
            view.findViewById<AppCompatCheckBox>(R.id.checkBoxRule2).isChecked = isPenaltyRule2
        }
    }

    /**
     * Called when the fragment is attached to its parent activity.
     * Loads the shared game preferences.
     *
     * @param context the [Context] of the host activity
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Loaded here because onAttach runs before onCreateView and onViewCreated, which read
        // preferences.setup. The field is lateinit, so using it earlier throws. The file name
        // matches the one MainFragment opens.
        preferences = GameSettings.getInstance(AndroidPreferences(
            context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        ))
    }

    /** A view of this screen by id. */
    fun findCachedView(id: Int): View? = requireView().findViewById(id)

    /**
     * Helper coroutine to wait for the end of the exit screen transition animation,
     * before actually returning to the previous screen.
     */
    internal suspend fun setupPopCoroutine() {
        // Waits for the exit animation before popping. The coroutine runs in lifecycleScope, so if
        // the fragment is destroyed during the wait it is cancelled and the pop is skipped.
        delay(PAGE_SWITCH_DELAY) // delay for 0.15 seconds
        // Returns to the screen that added this one with addToBackStack.
        parentFragmentManager.popBackStack()
    }

    /** Static properties for creating companion instances of this class */
    companion object {
        /** The duration of the page-switch animation */
        private const val PAGE_SWITCH_DELAY = 150L // msec
        /** Placeholder [Int] value */
        private const val NO_VALUE = 0

        /**
         * Implements the [OnClickListener] that returns to the previous screen.
         */
        private class SetupBackListener(val context: SetupFragment)
            : OnClickListener {

            /** Pops [this] fragment of the back-stack and returns to the main screen */
            override fun onClick(v: View?) {
                // launch returns at once, so the click handler does not block while the delay
                // runs.
                context.lifecycleScope.launch {
                    context.setupPopCoroutine()
                }
            }
        }

        /**
         * Implements the [OnEditorActionListener] that responds to keyboard events.
         */
        private class PlayerName1EditorListener(val context: SetupFragment)
            : OnEditorActionListener {

            /**
             * Saves player-1's name and also hides keyboard.
             * The software keyboard is hidden explicitly.
             *
             * @param textView contains the actual new value of player-1's name
             * @param actionId the identifier of the editor action done
             * @param event trigger keys related to a hardware keyboard
             * @return whether the action is handled completely
             */
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // A null view or any action other than Done returns false, so the default editor
                // handling still runs.
                if (textView != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The text is stored as typed, with no trimming or length check. An empty
                        // field stores an empty name.
                        val newValue = textView.text.toString()
                        with(context.preferences.setup) {
                            playerName1 = newValue
                        }
                        // Focus is cleared before the keyboard is hidden, so the field no longer
                        // shows as being edited once the keyboard is gone.
                        textView.clearFocus() // to reset the focus to another view from here
                        val inputManager = context.requireContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // The field's window token identifies the window whose keyboard is hidden.
                        // Flag 0 requests no special hide mode.
                        inputManager.hideSoftInputFromWindow(textView.windowToken, 0)
                        // Returning true marks the action as consumed, so Done does not also run
                        // the default behavior.
                        return true
                    }
                }
                return false
            }
        }

        /**
         * Implements the [OnEditorActionListener] that responds to keyboard events.
         */
        private class PlayerName2EditorListener(val context: SetupFragment)
            : OnEditorActionListener {

            /**
             * Saves player-2's name and also hides keyboard.
             * The software keyboard is hidden explicitly.
             *
             * @param textView contains the actual new value of player-2's name
             * @param actionId the identifier of the editor action done
             * @param event trigger keys related to a hardware keyboard
             * @return whether the action is handled completely
             */
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (textView != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Same rules as for player 1: only Done stores, the text is kept as typed,
                        // and focus is cleared before the keyboard is hidden.
                        val newValue = textView.text.toString()
                        with(context.preferences.setup) {
                            playerName2 = newValue
                        }
                        textView.clearFocus() // to reset the focus to another view from here
                        val inputManager = context.requireContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputManager.hideSoftInputFromWindow(textView.windowToken, 0)
                        return true
                    }
                }
                return false
            }
        }

        /**
         * Implements the [OnClickListener] that shows the help dialog for rule 2.
         */
        private class ShowRule2HelpListener(val context: SetupFragment) : OnClickListener {

            /** Performs the action related to the selected [View] */
            override fun onClick(v: View?) {
                // The dialog is built in onCreateView. The ?. call does nothing if it was never
                // created.
                context.helpDialogRule2?.show()
            }
        }

        /**
         * Implements the [OnClickListener] that shows the help dialog for rule 0.
         */
        private class ShowRule0HelpListener(val context: SetupFragment) : OnClickListener {

            /** Performs the action related to the selected [View] */
            override fun onClick(v: View?) {
                context.helpDialogRule0?.show()
            }
        }

        /**
         * Implements the [OnClickListener] for the buttons of the time limit group.
         */
        private class SelectGroupButtonListener : OnClickListener {

            /** Performs the action related to the selected [View] */
            override fun onClick(v: View?) {
                // The cast yields null for a button whose parent is not a toggle group, and then
                // nothing happens.
                val group = v?.parent as? MaterialButtonToggleGroup
                if (group != null) {
                    val id = v.id
                    if (group.checkedButtonId != id) { // already checked, so the tap unchecked it
                        group.check(id)
                    }
                }
            }
        }

        /**
         * Implements the [OnClickListener] for the buttons of the first-strike player group.
         */
        private class SelectButtonListener( ) : OnClickListener {

            /** Performs the action related to the selected [View] */
            override fun onClick(v: View?) {
                (v as? MaterialButton)?.isChecked = true // keep the clicked button selected
            }
        }

        /**
         * Implements the [MaterialButtonToggleGroup.OnButtonCheckedListener] that responds to custom button toggle groups.
         * The [isChecked] state means that is the button was activated.
         */
        private class TimeLimitGroupListener(val context: SetupFragment)
            : MaterialButtonToggleGroup.OnButtonCheckedListener {

            /**
             * Saves the selected custom timer limit in the game settings.
             *
             * @param group the toggle group of the button
             * @param checkedId the identifier of the selected button
             * @param isChecked whether the button is now checked
             */
            override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
                // Switching buttons also reports the previously checked one with isChecked false.
                // Only the newly checked button writes a value.
                if (isChecked) {
                    with(context.preferences.setup) {
                        // An id outside the three buttons stores NO_VALUE (0), which onViewCreated
                        // later shows as 60.
                        timeLimit = when(checkedId) {
                            R.id.buttonLimit30 -> 30 // seconds
                            R.id.buttonLimit60 -> 60 // seconds
                            R.id.buttonLimit90 -> 90 // seconds
                            else -> NO_VALUE // out of range
                        }
                    }
                }
            }
        }

        /**
         * Implements the [MaterialButtonToggleGroup.OnButtonCheckedListener] that responds to custom button toggle groups.
         * The [isChecked] state means that is the button was activated.
         */
        private class FirstStrikeGroupListener(val context: SetupFragment)
            : MaterialButtonToggleGroup.OnButtonCheckedListener {

            /**
             * Saves the selected first-strike player in the game settings.
             *
             * @param group the toggle group of the button
             * @param checkedId the identifier of the selected button
             * @param isChecked whether the button is now checked
             */
            override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
                if (isChecked) {
                    with(context.preferences.setup) {
                        // Unlike the time limit, an unknown id returns without writing, so the
                        // earlier first-strike choice stays.
                        isFirstStrikePlayer1 = when(checkedId) {
                            R.id.buttonPlayer1 -> true
                            R.id.buttonPlayer2 -> false
                            else -> return // out of range
                        }
                    }
                }
            }
        }

        /**
         * Implements the [CompoundButton.OnCheckedChangeListener] that responds to switches without validation.
         * The [isChecked] state means that is the button was activated.
         */
        private class DuelSwitchListener(val context: SetupFragment)
            : CompoundButton.OnCheckedChangeListener {

            /**
             * Saves the duel mode in the game settings.
             *
             * @param button the changed check box
             * @param isChecked the new checked state
             */
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // Each check box writes straight into the in-memory settings on every change. The
                // file is written in onStop.
                with(context.preferences.setup) {
                    this.isDuel = isChecked
                }
            }
        }

        /**
         * Implements the [CompoundButton.OnCheckedChangeListener] that responds to switches without validation.
         * The [isChecked] state means that is the button was activated.
         */
        private class PenaltyTimeoutListener(val context: SetupFragment)
            : CompoundButton.OnCheckedChangeListener {

            /**
             * Saves either enable or disable the time-out penalty.
             *
             * @param button the changed check box
             * @param isChecked the new checked state
             */
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                with(context.preferences.setup) {
                    isPenaltyTimeout = isChecked
                }
            }
        }

        /**
         * Implements the [CompoundButton.OnCheckedChangeListener] that responds to switches without validation.
         * The [isChecked] state means that is the button was activated.
         */
        private class PenaltyRule0Listener(val context: SetupFragment)
            : CompoundButton.OnCheckedChangeListener {

            /**
             * Saves either enable or disable the penalty of rule 0.
             *
             * @param button the changed check box
             * @param isChecked the new checked state
             */
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                with(context.preferences.setup) {
                    isPenaltyRule0 = isChecked
                }
            }
        }

        /**
         * Implements the [CompoundButton.OnCheckedChangeListener] that responds to switches without validation.
         * The [isChecked] state means that is the button was activated.
         */
        private class PenaltyRule1Listener(val context: SetupFragment)
            : CompoundButton.OnCheckedChangeListener {

            /**
             * Saves either enable or disable the penalty of rule 1.
             *
             * @param button the changed check box
             * @param isChecked the new checked state
             */
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                with(context.preferences.setup) {
                    isPenaltyRule1 = isChecked
                }
            }
        }

        /**
         * Implements the [CompoundButton.OnCheckedChangeListener] that responds to switches without validation.
         * The [isChecked] state means that is the button was activated.
         */
        private class PenaltyRule2Listener(val context: SetupFragment)
            : CompoundButton.OnCheckedChangeListener {

            /**
             * Saves either enable or disable the penalty of rule 2.
             *
             * @param button the changed check box
             * @param isChecked the new checked state
             */
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                with(context.preferences.setup) {
                    isPenaltyRule2 = isChecked
                }
            }
        }
    }
}

/** The coroutine block of the Java [SetupBackListener]: returns from the setup screen. */
class SetupPopCoroutine(private val fragment: SetupFragment, completion: Continuation<Unit>?)
    : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.setupPopCoroutine()
}
