/*
 * Covers the network commands texto, baixar and atualizar against a local HTTPS server started
 * once per class in a child JVM. The server serves files from a temporary folder, so each test
 * writes the file it needs there first. The first line the server prints is its port. Base URLs
 * pair the host name atualizar accepts with that port.
 */
package br.com.zenderia.cortex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 11, 12 and 18: texto, baixar and atualizar, against the stand-in https server. */
public class RedeTest extends Pagina {
    private static Process servidor;
    private static Path pasta;
    private static String base;

    @BeforeClass
    public static void sobeServidor() throws Exception {
        pasta = Files.createTempDirectory("servidor");
        // Starts the server class from the test classes with this JVM's java binary, passing the
        // folder, a .p12 file and a third argument. Stderr is inherited so server errors show in
        // the test output.
        servidor = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/test-classes",
                "https.ServidorHttps", pasta.toString(), "target/stub-https.p12", "cortex-teste")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its port. If the server dies first, readLine returns null
        // and base ends in null.
        String porta = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
        base = "https://aurorahub.example:" + porta + "/";
    }

    @AfterClass
    public static void derrubaServidor() {
        // destroy stops the child process, and the temporary folder is left in place.
        servidor.destroy();
    }

    @Before
    public void abreOApp() {
        abre();
    }

    @Test
    public void textoTrazOConteudoOuOErro() throws Exception {
        Files.write(pasta.resolve("novidades.txt"), "Olá, Cortex".getBytes("UTF-8"));
        JSONObject r = chama(1, "texto", base + "novidades.txt");
        // The payload is the response body as a JSON string.
        assertEquals("Olá, Cortex", new JSONArray("[" + r.getString("payload") + "]").getString(0));
        JSONObject falta = chama(2, "texto", base + "nada.txt");
        assertFalse(falta.getBoolean("ok"));
        // A missing file fails with the HTTP status as text.
        assertEquals("HTTP 404", falta.getString("payload"));
    }

    @Test
    public void baixarGuardaUmaVezSo() throws Exception {
        // 300000 bytes from a Random seeded with the size.
        byte[] conteudo = aleatorio(300000);
        Files.write(pasta.resolve("trilha.mp3"), conteudo);
        JSONObject r = new JSONObject(chama(1, "baixar", base + "trilha.mp3", "trilha.mp3").getString("payload"));
        assertEquals("trilha.mp3", r.getString("nome"));
        // The download is saved under the given name in a fixed subfolder of the files dir.
        File destino = new File(new File(activity.getFilesDir(), "LAWD Box"), "trilha.mp3");
        assertArrayEquals(conteudo, Files.readAllBytes(destino.toPath()));
        // The first baixar progress event carries the total length the server reported.
        assertEquals(300000, eventos("baixar").get(0).getLong("total"));
        // With the source deleted, a second call still succeeds, so it must use the copy already
        // saved instead of downloading again.
        Files.delete(pasta.resolve("trilha.mp3"));
        assertTrue(chama(2, "baixar", base + "trilha.mp3", "trilha.mp3").getBoolean("ok"));
    }

    @Test
    public void atualizarSoDoHostOficialELiberado() throws Exception {
        // A host other than the one in base is refused with a message, whatever hash is given.
        JSONObject outroHost = chama(1, "atualizar", "https://localhost:1/cortex.apk", "00");
        assertEquals("O endereço da versão nova não é do Aurora Hub.", outroHost.getString("payload"));
        // With installs from unknown sources not allowed, the command fails and opens the settings
        // screen for this package.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject bloqueado = chama(2, "atualizar", base + "cortex.apk", "00");
        assertFalse(bloqueado.getBoolean("ok"));
        assertTrue(bloqueado.getString("payload").startsWith("Libere \"Instalar apps desconhecidos\""));
        Intent ajuste = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.getAction());
        assertEquals("package:br.com.zenderia.cortex", ajuste.getDataString());
    }

    @Test
    public void atualizarConfereOSha256EInstala() throws Exception {
        byte[] apk = aleatorio(100000);
        Files.write(pasta.resolve("cortex.apk"), apk);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A wrong hash fails, deletes the downloaded atualizacao.apk from the cache and opens no
        // installer session.
        JSONObject errado = chama(1, "atualizar", base + "cortex.apk", "00");
        assertEquals("O arquivo baixado não confere (sha256). Tente de novo.", errado.getString("payload"));
        assertFalse(new File(activity.getCacheDir(), "atualizacao.apk").exists());
        PackageInstaller instalador = activity.getPackageManager().getPackageInstaller();
        assertTrue(instalador.getAllSessions().isEmpty());

        StringBuilder sha = new StringBuilder();
        // Upper-case hex of the digest is sent, so the app's comparison must not depend on letter
        // case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02X", b));
        assertTrue(chama(2, "atualizar", base + "cortex.apk", sha.toString()).getBoolean("ok"));
        List<PackageInstaller.SessionInfo> sessoes = instalador.getAllSessions();
        // A matching hash opens exactly one installer session for the app's package, and the
        // cached APK is removed.
        assertEquals(1, sessoes.size());
        assertEquals("br.com.zenderia.cortex", sessoes.get(0).getAppPackageName());
        assertFalse(new File(activity.getCacheDir(), "atualizacao.apk").exists());
        // Marking the session successful makes the installer's callback start an activity on the
        // application with the INSTALACAO action.
        shadowOf(instalador).setSessionSucceeds(sessoes.get(0).getSessionId());
        Intent volta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("br.com.zenderia.cortex.INSTALACAO", volta.getAction());
    }

    private static byte[] aleatorio(int tamanho) {
        byte[] bytes = new byte[tamanho];
        // Seeded by the size, so each length always yields the same bytes.
        new Random(tamanho).nextBytes(bytes);
        return bytes;
    }
}
