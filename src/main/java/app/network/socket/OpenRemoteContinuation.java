package app.network.socket;

import g.o.j.a.e_2;

@e_2(c = "com.brivirex.billiards.android.network.sockets.AsyncSocket", f = "AsyncSocket.kt", l = {98, 105}, m = "openRemote")
public final class OpenRemoteContinuation extends g.o.j.a.c {
    public Object savedAddress;
    public Object savedPort;
    public Object savedHost;
    public Object result;
    public int label;
    public final AsyncSocket socket;

    public OpenRemoteContinuation(AsyncSocket socket, g.o.d_2<? super OpenRemoteContinuation> continuation) {
        super((g.o.d_2) continuation);
        this.socket = socket;
    }

    @Override
    public final Object o(Object result) {
        this.result = result;
        // Setting the sign bit of label marks this as a resume, so openRemote continues from the
        // saved state.
        this.label |= Integer.MIN_VALUE;
        return AsyncSocket.openRemote(socket, null, this);
    }
}
