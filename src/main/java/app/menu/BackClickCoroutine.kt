package app.menu

import kotlinx.coroutines.delay

/** Returns from this level of the UI hierarchy. */
suspend fun PlayFragment.backClickCoroutine()
{
	// Waits 150 ms; cancelling the caller during the wait skips the pop.
	delay(150L)
	parentFragmentManager.popBackStack()
}
