/*
 * Exercises the bridge's transcrever and modeloDeRemocao commands with model files placed under
 * files/modelos. poe creates each model file at an exact length with no real content. Audio is
 * built as raw 16-bit PCM and sent in the {b64: …} shape the page uses. Progress is read back from
 * the recorded transcricao events.
 */
package br.com.zenderia.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import app.web.IoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Jobs 13 and 14: the models that lie in files/modelos, and transcription through Whisper. */
public class FalaTest extends Pagina {
    private File modelos;

    @Before
    public void abreOApp() {
        abre();
        modelos = new File(activity.getFilesDir(), "modelos");
        // mkdirs runs before every test so poe can create files in the folder.
        modelos.mkdirs();
    }

    @Test
    public void transcreveOAudioEnviado() throws Exception {
        poe("ggml-base-q5_1.bin", 59707625L);
        // 0.5 s of silence, 1 s of a tone, 0.5 s of silence: 16 kHz, 16-bit little-endian
        ByteBuffer pcm = ByteBuffer.allocate(2 * 32000).order(ByteOrder.LITTLE_ENDIAN);
        // At 16 kHz, samples 8000 to 23999 span 0.5 s to 1.5 s and carry a tone of amplitude 8000,
        // and the rest are zero. One segment from 0.5 to 1.5 within 2.0 s is therefore expected.
        for (int i = 0; i < 32000; i++) pcm.putShort((short) (i >= 8000 && i < 24000 ? 8000 * Math.sin(i / 5.0) : 0));
        // The audio and the language code pt are the two arguments.
        JSONObject r = chama(1, "transcrever", b64(pcm.array()), "pt");
        JSONObject texto = new JSONObject(r.getString("payload"));
        assertEquals("pt", texto.getString("idioma"));
        assertEquals(2.0, texto.getDouble("segundos"), 0.001);
        JSONArray segmentos = texto.getJSONArray("segmentos");
        assertEquals(1, segmentos.length());
        assertEquals(0.5, segmentos.getJSONObject(0).getDouble("inicio"), 0.001);
        assertEquals(1.5, segmentos.getJSONObject(0).getDouble("fim"), 0.001);
        List<JSONObject> progresso = eventos("transcricao");
        // The last progress event must reach 1.0.
        assertEquals(1.0, progresso.get(progresso.size() - 1).getDouble("progresso"), 0.001);

        // Empty audio fails with the recognizer failure message rather than giving an empty
        // result.
        JSONObject semAudio = chama(2, "transcrever", b64(new byte[0]), "pt");
        assertFalse(semAudio.getBoolean("ok"));
        assertEquals("O reconhecedor de fala falhou.", semAudio.getString("payload"));
    }

    @Test
    public void modeloDeRemocaoSoBaixaSeFaltar() throws Exception {
        // Without the file in place the command fails. Once the file exists, the returned id
        // decodes back to its file URI.
        assertFalse(chama(1, "modeloDeRemocao").getBoolean("ok"));
        File modelo = poe("lama_fp32.onnx", 208044816L);
        String id = new JSONObject(chama(2, "modeloDeRemocao").getString("payload")).getString("id");
        assertEquals(Uri.fromFile(modelo), IoUtils.decodeUri(id));
    }

    private File poe(String nome, long tamanho) throws Exception {
        File modelo = new File(modelos, nome);
        try (RandomAccessFile arquivo = new RandomAccessFile(modelo, "rw")) {
            // setLength extends the new file to the given size without writing any bytes.
            arquivo.setLength(tamanho);
        }
        return modelo;
    }
}
