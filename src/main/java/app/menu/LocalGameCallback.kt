package app.menu

import androidx.fragment.app.FragmentManager
import app.game.ui.GameEvent
import app.game.ui.GameEventListener
import app.net.session.MessageChannel

/**
 * Listens for game events of a local game and, on any event, pops the whole
 * back stack of [PlayFragment]'s parent fragment manager.
 */
class LocalGameCallback(private val fragment: PlayFragment): GameEventListener
{
	// reason and messageChannel are ignored, so every event ends the game the same way.
	override fun onEvent(reason: GameEvent, messageChannel: MessageChannel?)
	{
		// A null name with INCLUSIVE pops every entry, including the game.
		fragment.parentFragmentManager.popBackStack(
			null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
	}
}
