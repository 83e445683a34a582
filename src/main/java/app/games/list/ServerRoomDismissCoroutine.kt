package app.games.list

import kotlinx.coroutines.delay

/**
 * Leaves the server room after a short pause.
 */
class ServerRoomDismissCoroutine(private val fragment: InternetGameRoomServerFragment) {
    private val delayTime = 150L
    suspend fun run() {
        delay(delayTime)
        // The controller is cancelled before the screen is popped.
        fragment.controller?.cancel()
        fragment.parentFragmentManager.popBackStack()
    }
}
