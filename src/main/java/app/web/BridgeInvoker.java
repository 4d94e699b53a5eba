/*
 * Runs one bridge command off the UI thread and sends its outcome back to the page. run calls
 * handleCommand with the stored name and arguments. It then posts a CallbackRunnable to the
 * activity's UI thread with the same id: success true with the returned JSON, or false with a JSON
 * object whose erro field holds the exception text.
 */
package app.web;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BridgeInvoker implements Runnable{
    public final CortexBridge bridge;
    public final int id;
    public final String name;
    public final JSONArray args;

    public BridgeInvoker(CortexBridge bridge, int id, String name, JSONArray args) {
        this.bridge = bridge;
        this.id = id;
        this.name = name;
        this.args = args;
    }

    @Override
    public final void run() {
        try {
            try {
                String jsonString = this.bridge.handleCommand(this.name, this.args);
                this.bridge.activity.runOnUiThread(new CallbackRunnable(this.bridge, this.id, true, jsonString));
            } catch (Throwable t) {
                int id = this.id;
                // Falls back to toString when the exception has no message, so erro still gets
                // readable text.
                String message = t.getMessage();
                if (message == null) {
                    message = t.toString();
                }
                String string = new JSONObject().put("erro", message).toString();
                this.bridge.activity.runOnUiThread(new CallbackRunnable(this.bridge, id, false, string));
            }
        } catch (Throwable unchecked) {
            throw rethrow(unchecked);
        }
    }

    // repassa a exceção (a JSONException é checada em Java) sem embrulhá-la
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
