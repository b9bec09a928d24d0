package net.mimefen.document.streaming;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the whole content in memory; each write reads a fresh stream over the same bytes.
 */
public class MemoryStreamingOutput
    extends AbstractStreamingOutput {

    private static final int BUFFER_SIZE = 65536;

    protected byte @NotNull [] data;

    /**
     * Constructor for byteArray
     *
     * @param data          data
     * @param fileName      file name
     * @param fileMediaType MIME type
     */
    public MemoryStreamingOutput(byte @NotNull [] data, @NotNull String fileName, @NotNull MediaType fileMediaType) {
        // Without a file the name and type defaults are replaced right below.
        super(null);
        this.data = data;
        this.fileSize = data.length;
        this.fileName = fileName;
        this.fileMediaType = fileMediaType;
    }

    /**
     * Constructor for pure memory file
     *
     * @param file temp file
     * @throws ResultException file not found or etc
     */
    public MemoryStreamingOutput(@NotNull File file) throws ResultException {
        // Keeps the name of the file and the default octet-stream type.
        this(file, null, null);
    }


    /**
     * Constructor for pure memory input
     *
     * @param inputStream input stream
     * @param size size
     * @throws ResultException file not found or etc
     */
    public MemoryStreamingOutput(@NotNull InputStream inputStream, int size) throws ResultException {
        super(null);
        try {
            // Throws if the stream ends before size bytes; that becomes a ResultException. Name
            // stays empty and type stays octet-stream.
            data = IOUtils.readFully(inputStream, size);
            this.fileSize = data.length;
        } catch (IOException ex) {
            throw new ResultException(Result.build(net.mimefen.result.Error.UNKNOWN_EXCEPTION, ex));
        }
    }

    /**
     * Constructor
     *
     * @param file          temp file to load in memory
     * @param fileName      file name to use instead of the original one (optional)
     * @param fileMediaType new fileType if available (optional)
     * @throws ResultException file not found or etc
     */
    public MemoryStreamingOutput(@NotNull File file, @Nullable String fileName, @Nullable MediaType fileMediaType) throws ResultException {
        super(file);

        try {
            // The size is taken again from the bytes actually read, replacing the one from the
            // superclass.
            data = FileUtils.readFileToByteArray(file);
            this.fileSize = data.length;

            if (fileName != null) {
                this.fileName = fileName;
            }

            if (fileMediaType != null) {
                this.fileMediaType = fileMediaType;
            }
        } catch (IOException ex) {
            throw new ResultException(Result.build(net.mimefen.result.Error.UNKNOWN_EXCEPTION, ex));
        }
    }


    private void writeStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            // read returns -1 only at end of stream; any other count is written as is.
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            // The caller's stream is closed here, after flushing, even when writing fails.
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    public void write(OutputStream output) throws IOException, WebApplicationException {
        // A new stream over data on each call, so data is never consumed.
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data)) {
            writeStream(byteArrayInputStream, output);
        }
    }
}
