/*
 * Requests media through the client's /midia/<id> path, where id is a URI encoded by
 * IoUtils.encodeUri. The tests check whole responses, byte ranges, and that only files under the
 * app's files dir or ones the user picked are served. Before each test the activity starts and a
 * 1000-byte video.mp4 is written into its files dir. OutroApp is a provider registered under
 * another authority, so a content URI can be picked through escolher.
 */
package br.com.zenderia.cortex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebResourceResponse;

import app.web.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: local media served under /midia/<id>, whole or by one byte range. */
public class MidiaTest extends Pagina {
    /** A document provider of another app, serving its files by name. */
    public static class OutroApp extends ContentProvider {
        public boolean onCreate() { return true; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens, read-only, the file named by the last path segment in this provider's files
            // dir, which here is the same dir where criaVideo wrote video.mp4.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining ContentProvider members are required overrides and return null or 0.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final byte[] bytes = new byte[1000];
    private File video;

    @Before
    public void criaVideo() throws Exception {
        abre();
        // Each byte is its index mod 251, so offset 300 holds 49 and a range taken at the wrong
        // offset does not match.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
        video = new File(activity.getFilesDir(), "video.mp4");
        Files.write(video.toPath(), bytes);
    }

    @Test
    public void arquivoInteiro() throws Exception {
        // Without a Range header the response is 200, with the whole length and video/mp4.
        WebResourceResponse r = midia(Uri.fromFile(video), Collections.emptyMap());
        assertEquals(200, r.getStatusCode());
        assertEquals("1000", r.getResponseHeaders().get("Content-Length"));
        assertEquals("video/mp4", r.getMimeType());
        assertArrayEquals(bytes, r.getData().readAllBytes());
    }

    @Test
    public void faixasDeBytes() throws Exception {
        // An open range from 100 covers bytes 100 to 999, so the length is 1000 - 100 = 900 and
        // the status is 206.
        WebResourceResponse r = midia(Uri.fromFile(video), Collections.singletonMap("Range", "bytes=100-"));
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 100-999/1000", r.getResponseHeaders().get("Content-Range"));
        assertEquals("900", r.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 1000), r.getData().readAllBytes());
        // A lower-case range header is honoured too. A suffix of 200 means the last 200 bytes, 800
        // to 999.
        r = midia(Uri.fromFile(video), Collections.singletonMap("range", "bytes=-200"));
        assertEquals("bytes 800-999/1000", r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 800, 1000), r.getData().readAllBytes());
        // Both ends are inclusive, so 10-19 is 10 bytes.
        r = midia(Uri.fromFile(video), Collections.singletonMap("Range", "bytes=10-19"));
        assertEquals("10", r.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 10, 20), r.getData().readAllBytes());
    }

    @Test
    public void soServeOQueFoiLiberado() throws Exception {
        Robolectric.setupContentProvider(OutroApp.class, "br.com.outroapp.arquivos");
        // The file sits one level above the files dir, outside what may be served.
        File fora = new File(activity.getFilesDir().getParentFile(), "fora.mp4");
        Files.write(fora.toPath(), bytes);
        Uri doOutroApp = Uri.parse("content://br.com.outroapp.arquivos/video.mp4");
        // Neither the outside file nor the other app's URI has been picked, so both get 404.
        assertEquals(404, midia(Uri.fromFile(fora), Collections.emptyMap()).getStatusCode());
        assertEquals(404, midia(doOutroApp, Collections.emptyMap()).getStatusCode());

        // Picking the URI through escolher adds it to what may be served; the pick's result comes
        // back with request code 20.
        ponte().chamar(1, "escolher", "[]");
        esperaSeletor();
        activity.onActivityResult(20, Activity.RESULT_OK, new Intent().setData(doOutroApp));
        // Waiting for the escolher answer ensures the pick is recorded before the media request is
        // made.
        resposta(1);
        WebResourceResponse r = midia(doOutroApp, Collections.emptyMap());
        assertEquals(200, r.getStatusCode());
        assertArrayEquals(bytes, r.getData().readAllBytes());
    }

    private WebResourceResponse midia(Uri uri, Map<String, String> headers) {
        // The whole URI is encoded into the single path segment after /midia/.
        return pede("https://appassets.androidplatform.net/midia/" + IoUtils.encodeUri(uri), headers);
    }
}
