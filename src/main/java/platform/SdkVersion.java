/*
 * Reads the platform's SDK level once, when the class is first initialized, and exposes it boxed
 * as an Integer.
 */
package platform;

import android.os.Build;

public final class SdkVersion {
    public static final Integer sdkInt = Build.VERSION.SDK_INT;
}
