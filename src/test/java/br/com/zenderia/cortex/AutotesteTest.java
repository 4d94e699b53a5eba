/*
 * Tests a self-test mode that turns on only when the launch intent has a teste extra and a
 * properties file sets debug.cortex.teste to 1. The properties file is the path named by the
 * CORTEX_PROPRIEDADES environment variable. Each test writes that file before abre, and the @After
 * method deletes it. Page loads are finished by hand, and the recorded scripts are then searched
 * for the injected self-test call.
 */
package br.com.zenderia.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import app.web.IoUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Job 20: the self-test mode, on with the teste extra and the debug.cortex.teste property at 1. */
public class AutotesteTest extends Pagina {
    /**
     * Resolved once per class from the environment. When the variable is missing, new File throws
     * NullPointerException during class initialization.
     */
    private static final File PROPRIEDADES = new File(System.getenv("CORTEX_PROPRIEDADES"));
    private static final String VIDEO = "/sdcard/Movies/prova.mp4";

    @After
    public void apagaPropriedades() {
        // Deleting after each test keeps the property from leaking into
        // semAPropriedadeAbreAPaginaComum, which expects the plain page.
        PROPRIEDADES.delete();
    }

    @Test
    public void rodaOAutotesteUmaVezEGravaOResultado() throws Exception {
        Files.write(PROPRIEDADES.toPath(), "debug.cortex.teste=1\n".getBytes("UTF-8"));
        abre(teste().putExtra("remover", "10,20,300,400").putExtra("exportar", "nao"));
        // With the mode on, the index URL gains a teste=1 query.
        assertEquals("https://appassets.androidplatform.net/index.html?teste=1", web().getLastLoadedUrl());
        // The page finishes twice so the next assertion can show the self-test script is injected
        // only once.
        terminaDeCarregar();
        terminaDeCarregar();
        assertEquals(1, injetados());
        // The expected id is the file URI encoded the way media ids are encoded, then quoted as a
        // JSON string so it matches the script text.
        String id = JSONObject.quote(IoUtils.encodeUri(Uri.fromFile(new File(VIDEO))));
        // The four comma-separated numbers become a JS array, and exportar set to nao becomes
        // exportar: false.
        assertTrue(web().getLastEvaluatedJavascript().contains("cortexTeste.remover(" + id + ", \"prova.mp4\", [10,20,300,400], { exportar: false })"));

        // The page reports through the bridge. Its single argument is a JSON string, which ends up
        // verbatim in resultado.json in the external files dir.
        ponte().chamar(0, "resultadoDoTeste", "[\"{\\\"ok\\\":true}\"]");
        File resultado = new File(activity.getExternalFilesDir(null), "resultado.json");
        assertEquals("{\"ok\":true}", new String(Files.readAllBytes(resultado.toPath()), "UTF-8"));
    }

    @Test
    public void descartaRemoverQueNaoSaoQuatroNumeros() throws Exception {
        Files.write(PROPRIEDADES.toPath(), "debug.cortex.teste=1\n".getBytes("UTF-8"));
        // A remover value that is not exactly four numbers is dropped. The script then falls back
        // to rodar, and none of the extra text reaches it.
        abre(teste().putExtra("remover", "1,2,3,4);alert(1"));
        terminaDeCarregar();
        String script = web().getLastEvaluatedJavascript();
        assertTrue(script.contains("cortexTeste.rodar("));
        assertFalse(script.contains("alert"));
    }

    @Test
    public void semAPropriedadeAbreAPaginaComum() throws Exception {
        // The teste extra alone, with no properties file, leaves the plain index URL and injects
        // nothing.
        abre(teste());
        assertEquals("https://appassets.androidplatform.net/index.html", web().getLastLoadedUrl());
        terminaDeCarregar();
        assertEquals(0, injetados());
    }

    /** What the WebView tells its client when the page has loaded. */
    private void terminaDeCarregar() {
        // Robolectric loads no real page, so the test fires onPageFinished itself with the last
        // loaded URL.
        web().getWebViewClient().onPageFinished(activity.getWebView(), web().getLastLoadedUrl());
    }

    private static Intent teste() {
        return new Intent(Intent.ACTION_MAIN).putExtra("teste", VIDEO);
    }

    /**
     * Counts the recorded scripts that mention resultadoDoTeste, a name the injected self-test
     * script contains.
     */
    private static int injetados() {
        int n = 0;
        for (String script : scripts()) {
            if (script.contains("resultadoDoTeste")) n++;
        }
        return n;
    }
}
