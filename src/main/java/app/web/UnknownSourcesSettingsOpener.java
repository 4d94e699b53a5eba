/*
 * Opens the system settings screen where the user can allow this app to install unknown apps,
 * addressed through a package: URI with its own name.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;

public final class UnknownSourcesSettingsOpener implements Runnable {
    public final CortexBridge bridge;
    public UnknownSourcesSettingsOpener(CortexBridge bridge) { this.bridge = bridge; }
    @Override
    public final void run() {
        CortexBridge bridge = this.bridge;
        bridge.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:" + bridge.activity.getPackageName())));
    }
}
