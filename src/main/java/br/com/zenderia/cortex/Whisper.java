/*
 * Runs speech recognition through the native cortex_whisper library, which is loaded when the
 * class initialises. transcribe turns little-endian 16-bit PCM bytes into samples and picks a
 * thread count. It then passes the file path, the language and a progress adapter to the native
 * transcrever, and decodes the UTF-8 result.
 */
package br.com.zenderia.cortex;

import app.web.DownloadProgressReporter;
import app.web.SaveToFileCallback;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;

public final class Whisper {
    static {
        System.loadLibrary("cortex_whisper");
    }

    private static final native byte[] transcrever(String str, short[] sArr, String str2, int i, Progresso progresso);

    /**
     * Progress callback that receives an integer and may throw JSONException.
     */
    public interface Progresso {
        void aoAndar(int i) throws JSONException;
    }

    public static String transcribe(File file, byte[] bArr, String idioma, final DownloadProgressReporter progresso) {
        // Two bytes make one sample, so an odd trailing byte is dropped.
        int length = bArr.length / 2;
        short[] sArr = new short[length];
        ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sArr);
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // The thread count is the core count kept between 2 and 6: 1 core gives 2, 4 cores give 4,
        // and 8 cores give 6.
        int min = availableProcessors < 2 ? 2 : Math.min(availableProcessors, 6);
        String path = file.getPath();
        Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
        byte[] transcrever = transcrever(path, sArr, idioma, min, new SaveToFileCallback(progresso));
        // A null from native code means recognition failed, and it is raised as
        // IllegalStateException.
        if (transcrever == null) {
            throw new IllegalStateException("O reconhecedor de fala falhou.");
        }
        return new String(transcrever, Charsets.UTF_8);
    }
}
