/*
 * After 150 ms, replaces the content view with WifiFragment and records the swap on the back
 * stack.
 */
package app.menu

import app.network.wifi.WifiFragment
import kotlinx.coroutines.delay

/** Opens the fragment for Wi-Fi play. */
suspend fun PlayFragment.wiFiClickCoroutine()
{
	delay(150L)
	val transaction = parentFragmentManager.beginTransaction()
	transaction.addToBackStack(null)
	transaction.replace(android.R.id.content, WifiFragment())
	transaction.commit()
}
