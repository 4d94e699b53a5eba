/*
 * Turns off decor fitting so the window content extends under the system bars.
 */
package app.web;

import android.view.Window;

public abstract class WindowHelper {

    public static void disableFitsSystemWindows(Window w) {
        w.setDecorFitsSystemWindows(false);
    }
}
