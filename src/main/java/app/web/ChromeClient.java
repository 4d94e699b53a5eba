/*
 * Subclasses the platform WebChromeClient and overrides nothing, so every callback keeps its
 * default behaviour.
 */
package app.web;

import android.webkit.WebChromeClient;

public final class ChromeClient extends WebChromeClient {
}
