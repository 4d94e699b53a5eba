/*
 * Pads the view by the union of system bar, display cutout and keyboard insets on each side, and
 * returns CONSUMED so the insets are not passed on to child views.
 */
package app.web;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class SystemBarsInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        int types = WindowInsets.Type.systemBars();
        Insets bars = insets.getInsets(types | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
    }
}
