/*
 * Wraps a Throwable as a value, so a caught exception can be returned instead of thrown. Two
 * instances are equal when their causes are equal, and isTestMode maps any Failure to false.
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable cause;

    public Failure(Throwable th) {
        this.cause = th;
    }

    public final boolean equals(Object other) {
        return (other instanceof Failure) && Intrinsics.areEqual(this.cause, ((Failure) other).cause);
    }

    public final int hashCode() {
        return this.cause.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.cause + ')';
    }
}
