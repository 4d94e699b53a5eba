package collections;

import java.util.Collections;
import java.util.List;

public final class Callback {
    public static final List EMPTY_LIST = Collections.emptyList();
}
