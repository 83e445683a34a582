/*
 * After 150 ms, puts LanFragment in the content view and records the swap on the back stack for
 * Back.
 */
package app.menu

import app.network.lan.LanFragment
import kotlinx.coroutines.delay

/** Opens the fragment for LAN play. */
suspend fun PlayFragment.lanClickCoroutine()
{
	delay(150L)
	val transaction = parentFragmentManager.beginTransaction()
	transaction.addToBackStack(null)
	transaction.replace(android.R.id.content, LanFragment())
	transaction.commit()
}
