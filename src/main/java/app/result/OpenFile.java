/*
 * Holds an open RandomAccessFile together with its File and an optional tag as one serializable
 * value, with equality, hashing and toString over all three fields.
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.Serializable;

public final class OpenFile implements Serializable {
    public final RandomAccessFile raf;
    public final File file;
    public final String tag;

    public OpenFile(RandomAccessFile raf, File file, String str) {
        this.raf = raf;
        this.file = file;
        this.tag = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OpenFile)) {
            return false;
        }
        OpenFile openFile = (OpenFile) obj;
        return this.raf.equals(openFile.raf) && this.file.equals(openFile.file) && Intrinsics.areEqual(this.tag, openFile.tag);
    }

    public final int hashCode() {
        // The hash combines the three fields as (raf*31 + file)*31 + tag, and a null tag adds 0,
        // which matches the null-tolerant tag comparison in equals.
        int hashCode = this.raf.hashCode() * 31;
        int hashCode2 = this.file.hashCode();
        String str = this.tag;
        return ((hashCode2 + hashCode) * 31) + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "(" + this.raf + ", " + this.file + ", " + this.tag + ')';
    }
}
