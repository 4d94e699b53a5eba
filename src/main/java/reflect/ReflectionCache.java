/*
 * Looks up Throwable.addSuppressed by reflection once, at class initialization. When the runtime
 * lacks the method, the field holds null, so callers must check for null before invoking it.
 */
package reflect;

import java.lang.reflect.Method;

public final class ReflectionCache {
    public static final Method addSuppressedMethod = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
