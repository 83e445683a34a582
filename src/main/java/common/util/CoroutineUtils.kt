@file:JvmName("CoroutineUtilsKt")

package common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/** Java's way to kotlinx's `launch` with its defaults, as [app.util.launch]. */
fun launch(
    scope: CoroutineScope,
    context: CoroutineContext?,
    start: Int,
    block: suspend CoroutineScope.() -> Unit,
    mask: Int,
    marker: Any?,
): Job = app.util.launch(scope, context, start, block, mask, marker)

/** Java's way to [kotlin.comparisons.compareValues]. */
fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = kotlin.comparisons.compareValues(a, b)

/** Rethrows the failure that a coroutine's [result] holds. */
fun throwOnFailure(result: Any?) {
    if (result is Result<*>) result.getOrThrow()
}
