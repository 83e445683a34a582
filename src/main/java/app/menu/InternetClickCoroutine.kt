/*
 * After a 150 ms pause, replaces the content view with InternetFragment and records the swap on
 * the back stack.
 */
package app.menu

import app.games.list.InternetFragment
import kotlinx.coroutines.delay

/** Opens the fragment for Internet play. */
suspend fun PlayFragment.internetClickCoroutine()
{
	delay(150L)
	val transaction = parentFragmentManager.beginTransaction()
	transaction.addToBackStack(null)
	transaction.replace(android.R.id.content, InternetFragment())
	transaction.commit()
}
