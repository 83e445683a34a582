/*
 * Holds state for the suspending AsyncSocket.openRemote: the values saved across its suspensions,
 * the resume result and the label. When resumed, it calls openRemote again with itself.
 */
package app.network.socket;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "com.brivirex.billiards.android.network.sockets.AsyncSocket", f = "AsyncSocket.kt", l = {98, 105}, m = "openRemote")
public final class OpenRemoteContinuation extends ContinuationImpl {
    public Object savedAddress;
    public Object savedPort;
    public Object savedHost;
    public Object result;
    public int label;
    public final AsyncSocket socket;

    public OpenRemoteContinuation(AsyncSocket socket, Continuation<? super OpenRemoteContinuation> continuation) {
        super((Continuation) continuation);
        this.socket = socket;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit flags a resumed call, so openRemote reuses this object's saved state; the
        // low bits keep the resume point.
        this.label |= Integer.MIN_VALUE;
        return AsyncSocket.openRemote(socket, null, this);
    }
}
