/*
 * Reads from a ParcelFileDescriptor's file descriptor; close shuts the stream first and then the
 * descriptor, so one close call releases both.
 */
package app.web;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

// FileInputStream que também fecha o ParcelFileDescriptor de origem
public final class ParcelFileInputStream extends FileInputStream {
    public final ParcelFileDescriptor descriptor;

    public ParcelFileInputStream(ParcelFileDescriptor descriptor) {
        super(descriptor.getFileDescriptor());
        this.descriptor = descriptor;
    }

    @Override
    public final void close() throws IOException {
        super.close();
        // If super.close throws, this line is not reached.
        this.descriptor.close();
    }
}
