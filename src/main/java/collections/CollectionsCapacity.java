package collections;

import app.result.MimeEntry;

import java.util.Map;

public final class CollectionsCapacity {
    /**
     * The initial capacity that holds the expected number of entries without rehashing.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    public static int capacity(int expectedSize) {
        return mapCapacity(expectedSize);
    }

    public static void putAllPairs(Map map, MimeEntry[] entries) {
        for (MimeEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
    }
}
