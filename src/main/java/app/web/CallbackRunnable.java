/*
 * Delivers one command result to the page on the UI thread by calling the page function __nativo
 * with the id, the success flag and the JSON text.
 */
package app.web;

import org.json.JSONObject;

public final class CallbackRunnable implements Runnable{
    public final CortexBridge bridge;
    public final int id;
    public final boolean success;
    public final String json;

    public CallbackRunnable(CortexBridge bridge,int id,boolean success,String json){
        this.bridge = bridge;
        this.id = id;
        this.success = success;
        this.json = json;
    }

    @Override
    public final void run() {
        CortexBridge cortexBridge = this.bridge;
        int i = this.id;
        boolean z = this.success;
        String str = this.json;
        // The JSON goes in as a quoted JS string that the page must parse; a null json becomes the
        // literal null.
        cortexBridge.activity.getWebView().evaluateJavascript("__nativo(" + i + ", " + z + ", " + (str == null ? "null" : JSONObject.quote(str)) + ")", null);
    }
}
