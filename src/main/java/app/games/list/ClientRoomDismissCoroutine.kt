package app.games.list

import kotlinx.coroutines.delay

/**
 * Leaves the client room after a short pause.
 */
class ClientRoomDismissCoroutine(private val fragment: InternetGameRoomClientFragment) {
    private val delayTime = 150L
    suspend fun run() {
        delay(delayTime)
        // Runs before popping, while the fragment is still attached.
        fragment.callbacks?.onRoomDismissed()
        fragment.parentFragmentManager.popBackStack()
    }
}
