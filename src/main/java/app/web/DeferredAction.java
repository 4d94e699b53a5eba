/*
 * Runnable whose job depends on the constructor used. Mode 0 stores a ListCallback as the
 * activity's pendingCallback and opens the system document picker with request code 20. Mode 1
 * sends a named event and its JSON text to the page through __nativoEvento. The fields are shared
 * by both modes, so context and payload change type with mode.
 */
package app.web;

import android.content.Intent;

import br.com.zenderia.cortex.MainActivity;

import org.json.JSONObject;

public final class DeferredAction implements Runnable {
    public final int mode;
    public final Object context;
    public final String value;
    public final Object payload;

    public DeferredAction(MainActivity activity, ListCallback callback, String tipo) {
        this.mode = 0;
        this.context = activity;
        this.payload = callback;
        this.value = tipo;
    }

    public DeferredAction(CortexBridge bridge, String evento, JSONObject json) {
        this.mode = 1;
        this.context = bridge;
        this.value = evento;
        this.payload = json;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    ListCallback callback = (ListCallback) this.payload;
                    ((MainActivity) this.context).pendingCallback = callback;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE");
                    Intent picker = intent.setType(this.value.equals("audio") ? "audio/*" : "video/*");
                    ((MainActivity) this.context).startActivityForResult(picker, 20);
                    return;
                }
            default:
                ((CortexBridge) this.context).activity.getWebView().evaluateJavascript("__nativoEvento(" + JSONObject.quote(this.value) + ", " + JSONObject.quote(((JSONObject) this.payload).toString()) + ")", null);
                return;
        }
    }
}
