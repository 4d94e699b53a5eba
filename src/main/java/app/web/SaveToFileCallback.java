/*
 * Plays one of two roles, set by the type of target. accept writes a string as UTF-8 to target as
 * a File, replacing its contents. aoAndar forwards a percentage to target as a
 * DownloadProgressReporter. An instance only works for the role that matches its target.
 */
package app.web;

import br.com.zenderia.cortex.Whisper;

import app.result.VoidResult;

import functions.Callback;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;

import org.json.JSONException;

public final class SaveToFileCallback implements Callback, Whisper.Progresso {
    public final Object target;

    public SaveToFileCallback(Object file) {
        this.target = file;
    }

    @Override
    public Object accept(Object it) throws IOException, IllegalAccessException, InvocationTargetException {
        String text = (String) it;
        Intrinsics.checkNotNullParameter(text, "it");
        Charset charset = Charsets.UTF_8;
        File file = (File) this.target;
        Intrinsics.checkNotNullParameter(charset, "charset");
        FileOutputStream stream = new FileOutputStream(file);
        // On failure the stream is closed with the error as primary, so a close error is added as
        // suppressed and the original is rethrown.
        try {
            IoUtils.writeText(stream, text, charset);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                IoUtils.closeQuietly(stream, e);
            }
        }
        IoUtils.closeQuietly(stream, null);
        return VoidResult.INSTANCE;
    }

    @Override
    public void aoAndar(int porcentagem) throws JSONException {
        ((DownloadProgressReporter) this.target).accept(Integer.valueOf(porcentagem));
    }
}
