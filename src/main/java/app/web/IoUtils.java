/*
 * Static helpers for streams, text files, Uri encoding and small sets. copyStream and readAll loop
 * until read returns a negative count. closeQuietly closes after an optional earlier failure and
 * attaches close errors to it. writeText encodes long text in chunks. encodeUri and decodeUri are
 * a matching base64 pair used to put file URIs into test scripts.
 */
package app.web;

import android.net.Uri;
import android.util.Base64;

import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import reflect.ReflectionCache;
import platform.SdkVersion;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

// Utilitários de I/O do app
public abstract class IoUtils {

    /**
     * Copies until read returns -1 and returns the total, e.g. 20000 bytes with an 8192 buffer
     * take three reads before the -1; neither stream is closed.
     */
    public static long copyStream(FileInputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long bytesCopied = 0L;
        int bytes = input.read(buffer);
        while (bytes >= 0) {
            output.write(buffer, 0, bytes);
            bytesCopied += bytes;
            bytes = input.read(buffer);
        }
        return bytesCopied;
    }

    /**
     * With no earlier exception, a close error propagates. With one, a close error is added to it
     * as suppressed, or skipped if it is the same object, and is not thrown.
     */
    public static void closeQuietly(Closeable c, Throwable primaryException) throws IOException, IllegalAccessException, InvocationTargetException {
        if (c != null) {
            if (primaryException == null) {
                c.close();
            } else {
                try {
                    c.close();
                } catch (Throwable closeException) {
                    if (primaryException != closeException) {
                        Integer numValueOf = SdkVersion.sdkInt;
                        // addSuppressed is called directly when the SDK level is unknown or at
                        // least 19, otherwise through the cached reflective Method if present.
                        if (numValueOf == null || numValueOf.intValue() >= 19) {
                            primaryException.addSuppressed(closeException);
                        } else {
                            Method method = ReflectionCache.addSuppressedMethod;
                            if (method != null) {
                                method.invoke(primaryException, closeException);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void writeText(FileOutputStream writeText, String text, Charset charset) throws IOException {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(charset, "charset");
        // texto pequeno: escreve direto, sem o CharsetEncoder do caminho em blocos
        if (text.length() < 16384) {
            byte[] bytes = text.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            writeText.write(bytes);
            return;
        }
        // Longer text is encoded in 8192-char chunks; malformed or unmappable input is replaced
        // instead of failing.
        CharsetEncoder encoderOnUnmappableCharacter = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer charBufferAllocate = CharBuffer.allocate(8192);
        Intrinsics.checkNotNull(encoderOnUnmappableCharacter);
        // Sized for a full chunk at the encoder's worst case, e.g. maxBytesPerChar 3.0 gives 8192
        // × 3 = 24576 bytes.
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(8192 * ((int) ((float) Math.ceil(encoderOnUnmappableCharacter.maxBytesPerChar()))));
        Intrinsics.checkNotNullExpressionValue(byteBufferAllocate, "allocate(...)");
        int carry = 0;
        int i = 0;
        for (int itemIndex = 0; itemIndex < text.length(); itemIndex = i) {
            // Each pass fills the space after any carried char, so with carry 1 it copies at most
            // 8191 new chars.
            int iMin = Math.min(8192 - carry, text.length() - itemIndex);
            i = itemIndex + iMin;
            char[] cArrArray = charBufferAllocate.array();
            Intrinsics.checkNotNullExpressionValue(cArrArray, "array(...)");
            text.getChars(itemIndex, i, cArrArray, carry);
            charBufferAllocate.limit(carry + iMin);
            // endOfInput is true only on the last chunk, so the encoder may hold back a lone high
            // surrogate at a chunk edge; any result other than underflow fails the check.
            if (!encoderOnUnmappableCharacter.encode(charBufferAllocate, byteBufferAllocate, i == text.length()).isUnderflow()) { throw new IllegalStateException("Check failed."); }
            writeText.write(byteBufferAllocate.array(), 0, byteBufferAllocate.position());
            // o caractere que o encoder não consumiu volta para o início do buffer
            if (charBufferAllocate.position() != charBufferAllocate.limit()) {
                charBufferAllocate.put(0, charBufferAllocate.get());
                carry = 1;
            } else {
                carry = 0;
            }
            // Both buffers are reset for the next pass; the carried char stays at index 0 and
            // carry offsets the next copy.
            charBufferAllocate.clear();
            byteBufferAllocate.clear();
        }
    }

    // Codifica o Uri para passar pelo caminho de texto (base64) e decodificar de volta no outro extremo
    public static String encodeUri(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        String uriString = uri.toString();
        Intrinsics.checkNotNullExpressionValue(uriString, "toString(...)");
        byte[] bytes = uriString.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        // URL_SAFE, NO_WRAP and NO_PADDING give one line with no '+', '/' or '='.
        // decodeUri must use the same flags.
        String strEncodeToString2 = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Intrinsics.checkNotNullExpressionValue(strEncodeToString2, "encodeToString(...)");
        return strEncodeToString2;
    }

    public static Uri decodeUri(String data) {
        // Reverses encodeUri: base64 with the same flags, then UTF-8 text parsed as a Uri.
        byte[] bytesDecode = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Intrinsics.checkNotNullExpressionValue(bytesDecode, "decode(...)");
        Uri uriParse = Uri.parse(new String(bytesDecode, Charsets.UTF_8));
        Intrinsics.checkNotNullExpressionValue(uriParse, "parse(...)");
        return uriParse;
    }

    /**
     * Reads every char into memory in 8192-char blocks; the reader is not closed.
     */
    public static String readAll(BufferedReader bufferedReader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] cArr = new char[8192];
        int i = bufferedReader.read(cArr);
        while (i >= 0) {
            stringWriter.write(cArr, 0, i);
            i = bufferedReader.read(cArr);
        }
        String string = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Returns an empty set for no items, a singleton for one, and otherwise a LinkedHashSet that
     * keeps first-seen order and drops duplicates, so (a, b, a) gives [a, b]; only that last form
     * is mutable.
     */
    public static Set setOf(Object... objArr) {
        if (objArr.length != 0) {
            if (objArr.length == 1) {
                Set setSingleton = Collections.singleton(objArr[0]);
                Intrinsics.checkNotNullExpressionValue(setSingleton, "singleton(...)");
                return setSingleton;
            }
            Set mutableSet = new LinkedHashSet(MapsKt.mapCapacity(objArr.length));
            int length = objArr.length;
            for (int i = 0; i < length; i++) {
                mutableSet.add(objArr[i]);
            }
            return mutableSet;
        }
        return EmptySet.INSTANCE;
    }
}
