package app.web;

import android.content.Intent;
import android.window.OnBackInvokedDispatcher;

// Lê o Intent guardado em EXTRA_INTENT e registra o callback moderno de "voltar"
public abstract class CompatHelper {

    /**
     * Uses the typed overload, which needs API 33; yields null when the extra is absent or not an
     * Intent.
     */
    public static Object getParcelableIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /**
     * Registered at default priority, so the callback handles back gestures once added.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher d, BackInvokeCallback callback) {
        d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
