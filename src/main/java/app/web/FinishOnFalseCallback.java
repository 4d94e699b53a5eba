/*
 * Finishes the activity after the page's back handler runs, unless the returned JSON text is
 * exactly true; null, false or a string result all finish it.
 */
package app.web;

import android.webkit.ValueCallback;

import br.com.zenderia.cortex.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class FinishOnFalseCallback implements ValueCallback {
    public final MainActivity activity;
    public FinishOnFalseCallback(MainActivity activity) { this.activity = activity; }
    @Override
    public final void onReceiveValue(Object value) {
        String it = (String) value;
        if (!Intrinsics.areEqual(it, "true")) activity.finish();
    }
}
