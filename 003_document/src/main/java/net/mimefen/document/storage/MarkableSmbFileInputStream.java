package net.mimefen.document.storage;

import java.io.IOException;
import java.io.InputStream;

import org.codelibs.jcifs.smb.impl.SmbException;
import org.codelibs.jcifs.smb.impl.SmbFile;
import org.codelibs.jcifs.smb.impl.SmbRandomAccessFile;
import org.jetbrains.annotations.NotNull;

/**
 * An implementation of a {@link java.io.InputStream} for SMB that supports the
 * marking operations.
 *
 * @see java.io.InputStream#mark(int)
 * @see java.io.InputStream#markSupported()
 * @see java.io.InputStream#reset()
 */
public class MarkableSmbFileInputStream extends InputStream {

    /**
     * FileInputStream with random access, so marking can be emulated by storing
     * the actual file pointer
     */
    private final SmbRandomAccessFile smbRandomAccessFile;

    /**
     * Stored file pointer (or -1 if not set)
     */
    private long markedPosition = -1L;


    /**
     * Constructor
     *
     * @param smbFile file to read data from
     */
    public MarkableSmbFileInputStream(SmbFile smbFile) throws SmbException {
        // Opened read-only, and all reads share its file pointer, which is what mark records.
        this.smbRandomAccessFile = new SmbRandomAccessFile(smbFile, "r");
    }

    /**
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public synchronized void mark(int readLimit) {
        // readLimit is ignored because random access can seek back any distance. Calling mark
        // again replaces the earlier position.
        markedPosition = smbRandomAccessFile.getFilePointer();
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
        // Reset without a prior mark throws. The mark remains after reset, so repeated resets
        // return to the same position.
        if (markedPosition >= 0) {
            smbRandomAccessFile.seek(markedPosition);
        } else {
            throw new IOException("Stream has to be marked before it can be reset!");
        }
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // Every read advances the same file pointer that mark and reset use.
        return smbRandomAccessFile.read();
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(@NotNull byte[] b) throws IOException {
        return smbRandomAccessFile.read(b);
    }

    /**
     * @see java.io.InputStream#read(byte[ ], int, int)
     */
    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        return smbRandomAccessFile.read(b, off, len);
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        // Closing releases the underlying random access file.
        smbRandomAccessFile.close();
    }
}
