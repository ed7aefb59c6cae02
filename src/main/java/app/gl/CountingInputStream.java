/*
 * Wraps an InputStream and keeps a running byte position so that reads can be padded to alignment
 * boundaries. readByte and readBytes advance the count, and alignTo throws away single bytes until
 * the count is a multiple of the given alignment.
 */
package app.gl;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream {
    public InputStream is;
    public int bytePosition;

    public CountingInputStream(InputStream is) {
        this.is = is;
        // The count starts at 2, not 0, so alignTo(4) on a fresh stream skips two bytes.
        bytePosition = 2;
    }

    public void close() throws IOException {
        is.close();
    }

    public void alignTo(int alignment) throws IOException {
        // skip single bytes until the position is a multiple of the alignment
        while (bytePosition % alignment != 0) {
            is.read();
            bytePosition++;
        }
    }

    public int readByte() throws IOException {
        bytePosition++;
        return is.read();
    }

    public int readBytes(byte[] bytes, int offset, int length) throws IOException {
        int read = is.read(bytes, offset, length);
        // A return of -1 at end of stream, or 0, leaves the position unchanged.
        if (read > 0)
            bytePosition += read;

        return read;
    }

}
