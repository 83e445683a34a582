@file:JvmName("CoroutineUtilsKt")

package app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Java's way to kotlinx's `launch` with its defaults: [context] null is the empty context; [start],
 * [mask] and [marker] are the default-argument slots and are not read.
 */
@Suppress("UNUSED_PARAMETER")
fun launch(
    scope: CoroutineScope,
    context: CoroutineContext?,
    start: Int,
    block: suspend CoroutineScope.() -> Unit,
    mask: Int,
    marker: Any?,
): Job = scope.launch(context ?: EmptyCoroutineContext, block = block)

/** Java's way to kotlinx's `runBlocking` with its defaults, as [launch]. */
@Suppress("UNUSED_PARAMETER")
fun <T> runBlocking(
    context: CoroutineContext?,
    block: suspend CoroutineScope.() -> T,
    mask: Int,
    marker: Any?,
): T = kotlinx.coroutines.runBlocking(context ?: EmptyCoroutineContext, block)
