/*
 * Emulates mark and reset on a local file by remembering the file pointer of a read-only
 * RandomAccessFile and seeking back to it, so any span can be reread however far the reads went.
 * Reads pass straight through to the same file, so read, mark and reset share one position; mark
 * and reset are synchronized, the reads are not. The mark survives a reset, so one mark can be
 * returned to any number of times, and reset before a successful mark throws.
 */
package net.mimefen.utils.stream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of a {@link java.io.InputStream} for local files that supports the
 * marking operations.
 *
 * @see java.io.InputStream#mark(int)
 * @see java.io.InputStream#markSupported()
 * @see java.io.InputStream#reset()
 */
public class MarkableFileInputStream extends InputStream {

    /**
     * File with random access, so marking can be emulated by storing the actual file pointer
     */
    private final RandomAccessFile randomAccessFile;

    /**
     * Stored file pointer (or -1 if not set)
     */
    private long markedPosition = -1L;

    /**
     * Constructor
     *
     * @param file file to read data from
     * @throws IOException the file cannot be opened for reading
     */
    public MarkableFileInputStream(@NotNull File file) throws IOException {
        // Opening happens here, so a missing or unreadable file fails construction rather than the
        // first read.
        this.randomAccessFile = new RandomAccessFile(file, "r");
    }

    /**
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public synchronized void mark(int readLimit) {
        // readLimit is ignored because random access can seek back any distance.
        try {
            markedPosition = randomAccessFile.getFilePointer();
        } catch (IOException ex) {
            // A failed pointer query clears the mark, so a later reset throws instead of seeking
            // to a stale position.
            markedPosition = -1L;
        }
    }

    /**
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() throws IOException {
        if (markedPosition >= 0) {
            randomAccessFile.seek(markedPosition);
        } else {
            throw new IOException("Stream has to be marked before it can be reset!");
        }
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        return randomAccessFile.read();
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        return randomAccessFile.read(b, off, len);
    }

    /**
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        randomAccessFile.close();
    }
}
