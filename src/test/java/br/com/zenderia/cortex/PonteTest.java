/*
 * Drives the bridge command by command through chama. It checks the ok flag and payload of each
 * resposta event, along with the intents the activity starts. The output commands run in order:
 * saida opens an output and returns its id, escrever writes chunks at byte offsets, and concluir
 * publishes or discards the output, after which the id is closed. The installer test feeds
 * onNewIntent with the status intents a package installer callback delivers.
 */
package br.com.zenderia.cortex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.web.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 7, 8, 9, 10, 15, 16 and 19: the bridge's commands and the installer's answers. */
public class PonteTest extends Pagina {

    @Test
    public void ponteRespondeForaDaThreadDaTela() throws Exception {
        abre();
        // Reading events right after the call finds nothing, so the answer is produced after
        // chamar returns and arrives only while resposta waits.
        ponte().chamar(8, "inventado", "[]");
        assertTrue(eventos("resposta").isEmpty());
        JSONObject erro = resposta(8);
        assertFalse(erro.getBoolean("ok"));
        // An unknown method fails with a message that names it.
        assertEquals("Método desconhecido: inventado", erro.getString("payload"));
    }

    @Test
    public void infoDizVersaoEManifesto() throws Exception {
        abre();
        JSONObject r = chama(1, "info");
        assertTrue(r.getBoolean("ok"));
        JSONObject info = new JSONObject(r.getString("payload"));
        assertEquals("android", info.getString("plataforma"));
        // The version and the manifest address are fixed values the app reports, so changing them
        // in the app means changing them here.
        assertEquals("3.1.0", info.getString("versao"));
        assertEquals("https://aurorahub.example/downloads/aurora-cortex-android.json", info.getString("manifesto"));
    }

    @Test
    public void abrirSoAceitaHttps() throws Exception {
        abre();
        // An https address is opened in another app through ACTION_VIEW.
        assertTrue(chama(1, "abrir", "https://exemplo.com.br/ajuda").getBoolean("ok"));
        Intent aberto = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aberto.getAction());
        assertEquals("https://exemplo.com.br/ajuda", aberto.getDataString());
        // Plain http is refused with a message, and no activity is started.
        JSONObject recusa = chama(2, "abrir", "http://exemplo.com.br/ajuda");
        assertFalse(recusa.getBoolean("ok"));
        assertEquals("Endereço não permitido.", recusa.getString("payload"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void escolherDevolveOArquivoEscolhido() throws Exception {
        abre();
        File clipe = new File(activity.getFilesDir(), "clipe.mp4");
        Files.write(clipe.toPath(), new byte[]{1, 2, 3});
        ponte().chamar(3, "escolher", "[\"audio\"]");
        Intent pedido = esperaSeletor().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
        assertEquals("audio/*", pedido.getType());
        // The picker result comes back with request code 20. The answer lists the picked file's
        // name and its encoded id.
        activity.onActivityResult(20, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clipe)));
        JSONArray escolhidos = new JSONArray(resposta(3).getString("payload"));
        assertEquals(1, escolhidos.length());
        assertEquals("clipe.mp4", escolhidos.getJSONObject(0).getString("nome"));
        assertEquals(Uri.fromFile(clipe), IoUtils.decodeUri(escolhidos.getJSONObject(0).getString("id")));
    }

    @Test
    public void escolherCanceladoDevolveListaVazia() throws Exception {
        abre();
        ponte().chamar(4, "escolher", "[]");
        assertEquals("video/*", esperaSeletor().intent.getType());
        // A cancelled picker with null data answers an empty list, not an error.
        activity.onActivityResult(20, Activity.RESULT_CANCELED, null);
        assertEquals("[]", resposta(4).getString("payload"));
    }

    @Test
    public void saidaEscritaEmPartesVaiParaFilmes() throws Exception {
        abre();
        // The payload of saida is the new output's id as a JSON string.
        String id = saida(1, "limpo.mp4");
        // Chunks may arrive out of order: def at offset 3 first, then abc at offset 0, giving
        // abcdef with a size of 6.
        assertTrue(chama(2, "escrever", id, 3, b64("def")).getBoolean("ok"));
        assertTrue(chama(3, "escrever", id, 0, b64("abc")).getBoolean("ok"));
        JSONObject salvo = new JSONObject(chama(4, "concluir", id).getString("payload"));
        assertEquals("limpo.mp4", salvo.getString("nome"));
        // An .mp4 output is reported in the movies location, and the .srt output in the next test
        // goes to downloads.
        assertEquals("Filmes/Aurora Cortex", salvo.getString("local"));
        assertEquals(6, salvo.getInt("tamanho"));
        // The returned id decodes to a URI the content resolver can read.
        try (InputStream in = activity.getContentResolver().openInputStream(IoUtils.decodeUri(salvo.getString("id")))) {
            assertArrayEquals("abcdef".getBytes("UTF-8"), in.readAllBytes());
        }
        // Concluding removes the temporary file from cache/saidas.
        assertEquals(0, new File(activity.getCacheDir(), "saidas").list().length);
    }

    @Test
    public void legendaVaiParaDownloadsEDescarteApaga() throws Exception {
        abre();
        String legenda = saida(1, "falas.srt");
        chama(2, "escrever", legenda, 0, b64("1\n"));
        assertEquals("Downloads/Aurora Cortex", new JSONObject(chama(3, "concluir", legenda).getString("payload")).getString("local"));
        String descartada = saida(4, "rascunho.mp4");
        // concluir with false discards the output and returns true without publishing it.
        assertEquals("true", chama(5, "concluir", descartada, false).getString("payload"));
        assertEquals(0, new File(activity.getCacheDir(), "saidas").list().length);
        // After the discard the id is closed, so both escrever and concluir fail with the same
        // message.
        for (String metodo : new String[]{"escrever", "concluir"}) {
            JSONObject fechada = chama(6, metodo, descartada, 0, b64("x"));
            assertFalse(fechada.getBoolean("ok"));
            assertEquals("Saída fechada.", fechada.getString("payload"));
            // limpa clears the recorded scripts so the next round's wait for id 6 cannot find the
            // previous round's answer.
            limpa();
        }
    }

    @Test
    public void compartilharAbreOSeletorDeApps() throws Exception {
        abre();
        Uri video = Uri.parse("content://media/external/video/media/7");
        // compartilhar takes an encoded id and starts a chooser wrapping ACTION_SEND, with the
        // decoded URI as EXTRA_STREAM.
        assertTrue(chama(1, "compartilhar", IoUtils.encodeUri(video)).getBoolean("ok"));
        Intent seletor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, seletor.getAction());
        Intent envio = seletor.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals(video, envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void instaladorPedeConfirmacaoOuAvisaAFalha() throws Exception {
        abre();
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Status -1, PackageInstaller.STATUS_PENDING_USER_ACTION, carries the confirm intent in
        // EXTRA_INTENT, and the activity starts it in a new task.
        activity.onNewIntent(instalacao(-1).putExtra(Intent.EXTRA_INTENT, confirmar));
        Intent aberto = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", aberto.getAction());
        assertTrue((aberto.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Status 0, success, sends no notice. Status 1, failure, sends one atualizacao event built
        // from the status message.
        activity.onNewIntent(instalacao(0));
        activity.onNewIntent(instalacao(1).putExtra("android.content.pm.extra.STATUS_MESSAGE", "espaço insuficiente"));
        // Idling runs what the activity posted to the main thread so the event reaches the
        // recorded scripts.
        ShadowLooper.idleMainLooper();
        List<JSONObject> avisos = eventos("atualizacao");
        assertEquals(1, avisos.size());
        assertEquals("Não instalou: espaço insuficiente", avisos.get(0).getString("texto"));
        // The confirm intent is the only activity that was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Intent instalacao(int status) {
        // Builds the intent that brings an installer status back to the activity, with the app's
        // INSTALACAO action and the status extra.
        return new Intent("br.com.zenderia.cortex.INSTALACAO").putExtra("android.content.pm.extra.STATUS", status);
    }

    private String saida(int id, String nome) throws Exception {
        // Decodes the JSON string payload into the plain id.
        return new JSONArray("[" + chama(id, "saida", nome).getString("payload") + "]").getString(0);
    }

    private static JSONObject b64(String texto) throws Exception {
        // The UTF-8 bytes of the text, wrapped in the {b64: …} shape.
        return b64(texto.getBytes("UTF-8"));
    }
}
