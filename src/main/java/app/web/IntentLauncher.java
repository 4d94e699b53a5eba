/*
 * Starts an activity from the bridge's activity. Kind 0 wraps the payload Intent in a chooser
 * titled for sharing the video, and any other kind opens the payload URL with a VIEW intent.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public final class IntentLauncher implements Runnable{
    public final int kind;
    public final CortexBridge bridge;
    public final Object payload;

    public IntentLauncher(CortexBridge bridge, Object payload, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.bridge.activity.startActivity(Intent.createChooser((Intent) this.payload, "Compartilhar o vídeo"));
                return;
            default:
                // The URL reaches Uri through its string form.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(((URL) this.payload).toString()));
                this.bridge.activity.startActivity(intent);
                return;
        }
    }
}
