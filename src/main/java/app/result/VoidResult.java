/*
 * A single shared placeholder value for results that carry no data.
 */
package app.result;

public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();

    public final String toString() {
        return "kotlin.Unit";
    }
}
