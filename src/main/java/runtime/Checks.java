package runtime;

public final class Checks extends checks.Checks {
    public static void throwUninitializedPropertyAccessException(String propertyName) {
        throwUninitialized(propertyName);
    }
}
