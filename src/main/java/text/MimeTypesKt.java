/*
 * Derives a lower-case extension key from a file name by plain string search.
 */
package text;

import java.util.Locale;

public final class MimeTypesKt {
    /**
     * The lower-case text after the last dot of a file name, or "" when it has none.
     */
    public static String toExtensionKey(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Locale.ROOT keeps the lowering independent of the device language; "clip.MP4" gives
        // "mp4", and "name." gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
