/*
 * Wraps three fragment actions as suspend function objects that Java click listeners can hand to a
 * coroutine launch. Each object keeps only its fragment. When invoked, it forwards to one call on
 * that fragment.
 */
package app.games.list

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

// The launch blocks that the Java listeners start with CoroutineUtilsKt.launch(scope, null, 0,
// new X(owner, null), 3, null); the continuation argument is the compiled lambda's and is unused.

/** Opens the Setup screen over the host's room (GameSetupClickListener). */
class DelayedNavigation(private val owner: GameRoomFragment, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; the call runs in whichever coroutine invoked this block.
     */
    override suspend fun invoke(scope: CoroutineScope) = owner.delayedNavigation()
}

/** Leaves the Internet screen (LaunchOnClickListener). */
class NavigateBackCoroutine(private val owner: InternetFragment, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = owner.navigateBack()
}

/** Opens the host's room over the lobby (NewGameClickListener). */
class GameRoomOpener(private val owner: InternetGamesListFragment, completion: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * A new GameRoomOpener is created from the fragment on every invocation before open is called.
     */
    override suspend fun invoke(scope: CoroutineScope) = owner.GameRoomOpener().open()
}
