/*
 * Passes every write through to the wrapped stream and then tells an optional listener the total
 * number of bytes written so far.
 */
package com.garnovex.common.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Reports the running count of written bytes to a listener.
public class ProgressCountOutputStream extends FilterOutputStream {
    public static class Listener {
        /**
         * Does nothing by default; callers subclass it and override progress.
         */
        public void progress(int sent) {}
    }

    private Listener m_listener = null;
    /**
     * An int, so the total wraps to a negative value after 2147483647 bytes.
     */
    private int m_lSent = 0;

    public ProgressCountOutputStream(OutputStream out, Listener listener) {
        super(out);
        m_listener = listener;
    }

    @Override
    public void write(byte[] b, int off, int len)
            throws IOException {
        // Overriding the array form keeps FilterOutputStream from splitting it into single-byte
        // writes, so one call gives one progress report, and write(byte[]) reaches here too.
        out.write(b, off, len);
        m_lSent += len;
        if (m_listener != null){
            m_listener.progress(m_lSent);
        }
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        m_lSent += 1;
        if (m_listener != null){
            m_listener.progress(m_lSent);
        }
    }
}
