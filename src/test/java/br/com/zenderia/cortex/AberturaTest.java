/*
 * Each test opens MainActivity and then either inspects the shadow WebView or calls the installed
 * WebViewClient directly, as the WebView would. Together the tests pin down the first page load
 * and the WebView settings. They also cover how asset requests are answered by host and path,
 * which navigations leave the app, how back is decided by the page, and how system insets become
 * padding.
 */
package br.com.zenderia.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import app.web.ChromeClient;
import app.web.CortexWebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Jobs 1, 2, 4, 5 and 6: the activity, its page, links, back and insets. */
public class AberturaTest extends Pagina {
    /**
     * Empty immutable map, passed when a request carries no headers.
     */
    private static final Map<String, String> SEM_CABECALHOS = Collections.emptyMap();

    @Test
    public void abreAPaginaDoApp() {
        abre();
        // The page is loaded from the app-assets host rather than a file URL, which is why file
        // and content access can stay off below.
        assertEquals("https://appassets.androidplatform.net/index.html", web().getLastLoadedUrl());
        WebSettings settings = activity.getWebView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        // The object registered with the WebView under CortexAndroid must be the very instance the
        // activity keeps in its bridge field.
        assertSame(activity.bridge, ponte());
        assertTrue(web().getWebChromeClient() instanceof ChromeClient);
        assertTrue(web().getWebViewClient() instanceof CortexWebViewClient);
    }

    @Test
    public void servePaginaDosAssets() throws Exception {
        abre();
        // The root path of the assets host must be served as the HTML index page, in UTF-8.
        WebResourceResponse r = pede("https://appassets.androidplatform.net/", SEM_CABECALHOS);
        assertEquals("text/html", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("Aurora Cortex"));
    }

    @Test
    public void recusaCaminhosFaltantesEOutrosHosts() {
        abre();
        // A path climbing out with .. and a path with no asset behind it must both get a 404
        // response object, not null, so the WebView does not try to load them itself.
        for (String url : new String[]{"https://appassets.androidplatform.net/../AndroidManifest.xml", "https://appassets.androidplatform.net/falta.js"}) {
            WebResourceResponse r = pede(url, SEM_CABECALHOS);
            assertEquals(url, 404, r.getStatusCode());
            // Even error responses carry the wildcard Access-Control-Allow-Origin header.
            assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        }
        // For any other host the client returns null, which leaves the WebView to load the request
        // normally.
        assertNull(pede("https://exemplo.com.br/index.html", SEM_CABECALHOS));
    }

    @Test
    public void linksDeForaAbremEmOutroApp() {
        abre();
        CortexWebViewClient client = (CortexWebViewClient) web().getWebViewClient();
        // Navigation within the assets host returns false, so the WebView handles it and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.getWebView(), pedido("https://appassets.androidplatform.net/outra.html", SEM_CABECALHOS)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An outside link returns true and is handed to another app through an ACTION_VIEW intent
        // with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), pedido("https://exemplo.com.br/", SEM_CABECALHOS)));
        Intent aberto = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aberto.getAction());
        assertEquals("https://exemplo.com.br/", aberto.getDataString());
    }

    @Test
    public void voltarPerguntaAPagina() {
        abre();
        // Back does not finish at once: the activity evaluates this script and waits for the
        // page's answer through the callback.
        activity.onBackPressed();
        assertEquals("window.voltar ? voltar() : false", web().getLastEvaluatedJavascript());
        // The page answers with the JSON text true, and in that case the activity keeps running.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The JSON text false makes the activity finish.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afastaOConteudoDasBarrasETeclado() {
        abre();
        // The insets are applied to the WebView's parent, so padding there shrinks the area the
        // page gets.
        View conteudo = (View) activity.getWebView().getParent();
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        // Left 30 comes from the cutout and top 24 from the system bars. Bottom is the keyboard's
        // 300 rather than the bars' 48, and right stays 0.
        conteudo.dispatchApplyWindowInsets(insets);
        assertEquals(30, conteudo.getPaddingLeft());
        assertEquals(24, conteudo.getPaddingTop());
        assertEquals(0, conteudo.getPaddingRight());
        assertEquals(300, conteudo.getPaddingBottom());
    }
}
