/*
 * Waits 150 ms, then cancels the room fragment's controller, when set, and pops its parent back
 * stack; invoke runs it as a coroutine block.
 */
package app.games.list

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

class ServerRoomDismissCoroutine(private val fragment: GameRoomFragment, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    private val delayTime = 150L
    suspend fun run() {
        delay(delayTime)
        fragment.controller?.cancel()
        fragment.parentFragmentManager.popBackStack()
    }
}
