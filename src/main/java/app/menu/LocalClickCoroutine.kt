/*
 * After 150 ms, starts a local pyramid game in GameFragment with the stored setup and a callback
 * that clears the whole back stack on any game event.
 */
package app.menu

import app.audio.PyramidMode
import app.game.ui.GameFragment
import kotlinx.coroutines.delay

/** Opens a new local game in [GameFragment]. */
suspend fun PlayFragment.localClickCoroutine()
{
	delay(150L)
	val transaction = parentFragmentManager.beginTransaction()
	transaction.addToBackStack(null)
	val callback = LocalGameCallback(this)
	val mode = PyramidMode.LOCAL_PYRAMID
	val setup = preferences.setup
	transaction.replace(
		android.R.id.content, GameFragment(callback, mode, setup, null))
	transaction.commit()
}
