/*
 * Handles WebView traffic for the app's asset host and, in a test launch, drives a script through
 * the page. shouldInterceptRequest serves paths under /midia/ through MainActivity.mediaResponse
 * and all other paths through MainActivity.loadAsset, turning any exception into an empty 404.
 * shouldOverrideUrlLoading keeps asset-host links in the WebView and hands others to an outside
 * viewer. onPageFinished runs at most once per activity: it installs a SaveToFileCallback on the
 * bridge, then evaluates a script that waits for cortexTeste and reports back through
 * CortexAndroid.chamar.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.zenderia.cortex.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Serve os arquivos do app; no modo de teste roda o cortexTeste e grava o resultado em resultado.json
public final class CortexWebViewClient extends WebViewClient{
    public final MainActivity activity;

    public CortexWebViewClient(MainActivity activity){ this.activity = activity; }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest req){
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(req, "req");
        // Requests for any other host return null, which leaves the WebView to load them itself.
        if (!Intrinsics.areEqual(req.getUrl().getHost(), Uri.parse("https://appassets.androidplatform.net").getHost())) return null;
        try {
            String path = req.getUrl().getPath();
            if (path == null) path = "/";
            if (path.startsWith("/midia/")) {
                // Drops the seven characters of "/midia/", so "/midia/a.mp4" becomes "a.mp4"; the
                // request headers are passed on unchanged.
                path = path.substring(7);
                Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
                Map<String, String> requestHeaders = req.getRequestHeaders();
                Intrinsics.checkNotNullExpressionValue(requestHeaders, "getRequestHeaders(...)");
                return MainActivity.mediaResponse(this.activity, path, requestHeaders);
            }
            return MainActivity.loadAsset(this.activity, path);
        } catch (Exception exc) {
            Log.w("Cortex", "não servi " + req.getUrl() + ": " + exc.getMessage());
            // The 404 carries an open CORS header and an empty body, so the page gets a response
            // instead of a hang.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    Collections.singletonMap("Access-Control-Allow-Origin", "*"), new ByteArrayInputStream(new byte[0]));
        }
    }

    // Links de fora do app abrem em outro aplicativo; os do próprio app ficam no WebView
    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req){
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(req, "req");
        if (Intrinsics.areEqual(req.getUrl().getHost(), Uri.parse("https://appassets.androidplatform.net").getHost())) return false;
        try {
            // A failure to start a viewer, such as no app for the link, is ignored; true is still
            // returned so the WebView never loads it.
            this.activity.startActivity(new Intent("android.intent.action.VIEW", req.getUrl()));
        } catch (Throwable e) {}
        return true;
    }

    @Override
    public final void onPageFinished(WebView v,String url){
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(url, "url");
        MainActivity activity = this.activity;
        String teste = activity.getIntent().getStringExtra("teste");
        // debugEnabled is set before injecting, so later page loads do not run the test again.
        // This also needs the "teste" extra and isTestMode.
        if (teste != null && !activity.debugEnabled && MainActivity.isTestMode()) {
            activity.debugEnabled = true;
            File file = new File(teste); // o caminho no armazenamento do aparelho
            Uri fileUri = Uri.fromFile(file);
            Intrinsics.checkNotNullExpressionValue(fileUri, "fromFile(...)");
            String encodedUri = IoUtils.encodeUri(fileUri);
            File resultFile = new File(activity.getExternalFilesDir(null), "resultado.json");
            String remover = activity.getIntent().getStringExtra("remover");
            if (remover != null) {
                // só aceita quatro números separados por vírgula, pois o valor entra direto no script
                Pattern pattern = Pattern.compile("^[0-9]+(,[0-9]+){3}$");
                Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                if (!pattern.matcher(remover).matches()) {
                    // Any other value is dropped, so "1,2,3,4" passes but "1,2,3" or "1,2,3,4;x"
                    // makes the test fall back to rodar.
                    remover = null;
                }
            }
            // With an abrir extra the step just returns a fixed ok object. Otherwise rodar runs
            // the file, or with a valid remover, remover gets those numbers and exportar true
            // unless the exportar extra is exactly "nao".
            String statement = activity.getIntent().hasExtra("abrir") ? "({ ok: true, abriu: true })" : (remover == null ? "cortexTeste.rodar(" + JSONObject.quote(encodedUri) + ", " + JSONObject.quote(file.getName()) + ")" : "cortexTeste.remover(" + JSONObject.quote(encodedUri) + ", " + JSONObject.quote(file.getName()) + ", [" + remover + "], { exportar: " + (!Intrinsics.areEqual(activity.getIntent().getStringExtra("exportar"), "nao") ? "true" : "false") + " })");
            // Polls up to 400 times at 50 ms, about 20 seconds, for window.cortexTeste. It then
            // stringifies the step's result, opens the file in the editor, and sends that string
            // or an error object as the single argument of resultadoDoTeste.
            String jsScript = "(async () => {\n            for (let i = 0; i < 400 && !window.cortexTeste; i++) await new Promise((r) => setTimeout(r, 50));\n            "
                    + "try {\n                const r = JSON.stringify(await " + statement + ");\n                "
                    + "cortexTeste.abrir(" + JSONObject.quote(encodedUri) + ", " + JSONObject.quote(file.getName()) + "); "
                    + " // o editor fica aberto para a foto da tela (adb screencap)\n                return r;\n            }\n            "
                    + "catch (e) { return JSON.stringify({ ok: false, erro: String(e && e.message || e) }); }\n        "
                    + "})().then((r) => CortexAndroid.chamar(0, 'resultadoDoTeste', JSON.stringify([r])))";
            CortexBridge bridge = activity.bridge;
            if (bridge == null) { Intrinsics.throwUninitializedPropertyAccessException("ponte"); throw null; }
            // Installed before the script is evaluated, so it is already in place when the
            // script's reply comes back.
            bridge.resultListener = new SaveToFileCallback(resultFile);
            activity.getWebView().evaluateJavascript(jsScript, null);
        }
    }
}
