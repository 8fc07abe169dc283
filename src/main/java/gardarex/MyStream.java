/*
 * Wraps an input stream and counts the bytes actually delivered through it, so that a caller can
 * poll getTotalBytes during a read, for example to show progress.
 */
package gardarex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyStream extends FilterInputStream {

    long totalBytes = 0;

    public MyStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            totalBytes++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // End of stream (-1) and zero-length reads add nothing to the count.
        if (n > 0) {
            totalBytes += n;
        }
        return n;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
