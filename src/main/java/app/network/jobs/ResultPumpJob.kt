/*
 * Forwards each queued outgoing message to connector in order, suspending while the queue is
 * empty.
 */
package app.network.jobs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun NetworkPyramid.pumpOutgoingMessages(scope: CoroutineScope) {
    while (scope.isActive) {
        connector.sendMessage(outgoingPackets.receive())
    }
}
