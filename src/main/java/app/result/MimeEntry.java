package app.result;

/**
 * A key and its value, put into a table or header map.
 */
public final class MimeEntry {
    public final String key;
    public final String value;

    public MimeEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
