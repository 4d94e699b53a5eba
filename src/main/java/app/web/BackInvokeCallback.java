package app.web;

import android.window.OnBackInvokedCallback;

import br.com.zenderia.cortex.MainActivity;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackInvokeCallback(MainActivity activity) { this.activity = activity; }
    @Override
    public final void onBackInvoked() {
        MainActivity activity = this.activity;
        // A page without window.voltar yields false, so back always finishes the activity there.
        // só sai se a tela não pediu para segurar (voltar() não devolveu true)
        activity.getWebView().evaluateJavascript("window.voltar ? voltar() : false", new FinishOnFalseCallback(activity));
    }
}
