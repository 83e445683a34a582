/*
 * CancellationException with no message that records the object it was created for. The owner must
 * be non-null, or construction throws.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CancellationException;

public final class OwnedCancellationException extends CancellationException {

    /**
     * The object this cancellation was created for.
     */
    public final Object owner;

    public OwnedCancellationException(Object owner) {
        super();
        Intrinsics.checkNotNullParameter(owner, "owner");
        this.owner = owner;
    }

}
