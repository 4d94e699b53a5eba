/*
 * Base for the activity tests. It runs under Robolectric with a WebView shadow that records every
 * evaluated script, starts MainActivity through abre, and reaches the bridge object registered as
 * CortexAndroid. Calls go in through chama, which serializes the arguments to a JSON array.
 * Answers are found by parsing the recorded window.__recv scripts for resposta events with the
 * same id. espera idles the main looper while polling, so work posted back to the main thread runs
 * while a test waits. abre must come before web, ponte or pede, since those read the activity
 * field.
 */
package br.com.zenderia.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.web.CortexBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page: starts MainActivity, calls the bridge it exposes and reads what reaches the WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.WebViewGravado.class)
public abstract class Pagina {
    /** Keeps every script the WebView is asked to run, since Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class WebViewGravado extends ShadowWebView {
        /**
         * The list is static and shared by every test, so limpa clears it before each one. It is
         * synchronized because scripts may be added from a thread other than the one reading them.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the parent keeps Robolectric's own last-script and callback tracking, which
            // tests read through web().
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Matches a script ending in window.__recv(name, payload); }. Group 1 is the event name as a
     * JSON string literal, allowing escaped quotes. Group 2 is everything from the next quote to
     * the final one, also a JSON string.
     */
    private static final Pattern RECV = Pattern.compile("window\\.__recv\\((\"(?:[^\"\\\\]|\\\\.)*\"), (\".*\")\\); \\}$");

    protected MainActivity activity;

    @Before
    public void limpa() {
        // Runs before each test so events from an earlier test cannot answer this one.
        WebViewGravado.scripts.clear();
    }

    protected MainActivity abre(Intent intent) {
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    protected MainActivity abre() {
        return abre(new Intent(Intent.ACTION_MAIN));
    }

    protected ShadowWebView web() {
        // Valid only after abre has set activity.
        return shadowOf(activity.getWebView());
    }

    protected CortexBridge ponte() {
        // Returns the object the activity added under the name CortexAndroid, or null when there
        // is none.
        return (CortexBridge) web().getJavascriptInterface("CortexAndroid");
    }

    protected static List<String> scripts() {
        synchronized (WebViewGravado.scripts) {
            // Copies the list under its own lock, because iterating a synchronized list needs that
            // lock.
            return new ArrayList<>(WebViewGravado.scripts);
        }
    }

    /** The payloads of every event of this name that reached the page so far. */
    protected static List<JSONObject> eventos(String evento) throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        for (String script : scripts()) {
            Matcher m = RECV.matcher(script);
            // Wrapping a string literal in [] lets JSONArray undo its escapes. Scripts that do not
            // match the pattern are skipped.
            if (m.find() && new JSONArray("[" + m.group(1) + "]").getString(0).equals(evento)) {
                // The payload is a JSON string that holds an object, so it is decoded twice.
                payloads.add(new JSONObject(new JSONArray("[" + m.group(2) + "]").getString(0)));
            }
        }
        return payloads;
    }

    /** Bytes as the page sends them: {b64: …}. */
    protected static JSONObject b64(byte[] bytes) throws Exception {
        return new JSONObject().put("b64", Base64.getEncoder().encodeToString(bytes));
    }

    /** Calls the bridge as the page's CortexAndroid.chamar would and waits for its answer. */
    protected JSONObject chama(int id, String metodo, Object... args) throws Exception {
        // The arguments become a JSON array string, as the page would pass them, and
        // JSONObject.NULL is written as null.
        ponte().chamar(id, metodo, new JSONArray(Arrays.asList(args)).toString());
        // The bridge may answer later, so resposta polls instead of reading at once.
        return resposta(id);
    }

    protected JSONObject resposta(int id) throws Exception {
        // Returns the first resposta event whose id matches, ignoring answers to other calls.
        return espera(() -> {
            for (JSONObject r : eventos("resposta")) {
                if (r.getInt("id") == id) return r;
            }
            return null;
        }, "sem resposta para " + id);
    }

    /** Idles the main looper until what is asked for is there, for 30 s at most. */
    private static <T> T espera(Callable<T> busca, String falha) throws Exception {
        // A 30 s wall-clock limit. When it runs out, fail throws AssertionError, so the trailing
        // return null is never reached.
        long fim = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fim) {
            // Runs the queued main-thread tasks each round, letting results posted there reach the
            // recorded scripts.
            ShadowLooper.idleMainLooper();
            T achado = busca.call();
            if (achado != null) return achado;
            // The short sleep gives background threads time to progress between polls.
            Thread.sleep(10);
        }
        fail(falha);
        return null;
    }

    protected static WebResourceRequest pedido(String url, Map<String, String> headers) {
        // A minimal main-frame GET request with the given headers, built directly because no
        // WebView makes one here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    protected WebResourceResponse pede(String url, Map<String, String> headers) {
        // Calls the installed client directly, as the WebView would before loading the URL.
        return web().getWebViewClient().shouldInterceptRequest(activity.getWebView(), pedido(url, headers));
    }

    /** Waits for the document picker that escolher opens. */
    protected ShadowActivity.IntentForResult esperaSeletor() throws Exception {
        ShadowActivity.IntentForResult pedido = espera(() -> shadowOf(activity).getNextStartedActivityForResult(), "o seletor não abriu");
        // escolher must start the picker for a result with request code 20, which tests then
        // answer through onActivityResult.
        assertEquals(20, pedido.requestCode);
        return pedido;
    }
}
