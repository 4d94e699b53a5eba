/*
 * Wraps a ParcelFileInputStream and stops at a byte limit. Each read, skip and available is capped
 * by remaining, which drops by what the stream actually returned, and reads report -1 once it
 * reaches zero.
 */
package app.web;

import kotlin.jvm.internal.Intrinsics;

import java.io.FilterInputStream;
import java.io.IOException;

// Entrega no máximo 'limit' bytes do stream de baixo
public final class LimitedInputStream extends FilterInputStream {
    public long remaining;

    public LimitedInputStream(ParcelFileInputStream input, long limit) {
        super(input);
        this.remaining = limit;
    }

    @Override
    public final int read() throws IOException {
        if (this.remaining <= 0) {
            return -1;
        }
        int value = super.read();
        if (value >= 0) {
            this.remaining--;
        }
        return value;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(b, "b");
        if (this.remaining <= 0) {
            return -1;
        }
        // len is cut to remaining, so with 100 left a 4096-byte read asks for at most 100; a 0 or
        // -1 from the stream leaves remaining unchanged.
        int n = super.read(b, off, (int) Math.min(len, this.remaining));
        if (n > 0) {
            this.remaining -= n;
        }
        return n;
    }

    @Override
    public final long skip(long n) throws IOException {
        long skipped = super.skip(Math.min(n, this.remaining));
        this.remaining -= skipped;
        return skipped;
    }

    @Override
    public final int available() throws IOException {
        return (int) Math.min(super.available(), this.remaining);
    }
}
