/*
 * Waits 150 ms, then asks the client room's callbacks, when set, to cancel the join and pops the
 * fragment's parent back stack; invoke runs it as a coroutine block.
 */
package app.games.list

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

class ClientRoomDismissCoroutine(private val fragment: InternetGameRoomClientFragment, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    private val delayTime = 150L
    suspend fun run() {
        delay(delayTime)
        fragment.callbacks?.cancelJoin()
        fragment.parentFragmentManager.popBackStack()
    }
}
