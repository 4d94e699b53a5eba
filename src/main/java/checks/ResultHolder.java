/*
 * Carries one value out of a callback through a public field that has no synchronization and
 * starts as null.
 */
package checks;

// Um valor mutável que um callback preenche
public final class ResultHolder {
    public Object value;
}
