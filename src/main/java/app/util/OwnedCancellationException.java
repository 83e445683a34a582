package app.util;

import g.q.c.j;

import java.util.concurrent.CancellationException;

/**
 * A cancellation tagged with the object it was raised for, so a handler can compare it against
 * owner.
 */
public final class OwnedCancellationException extends CancellationException {

    /**
     * The object this cancellation was created for.
     */
    public final Object owner;

    public OwnedCancellationException(Object owner) {
        super();
        j.e(owner, "owner");
        this.owner = owner;
    }

}
