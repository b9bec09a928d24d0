package net.mimefen.document.streaming;

import jakarta.ws.rs.core.MediaType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation for a {@link jakarta.ws.rs.core.StreamingOutput}, which works on a chunked file.
 */
public class ChunkedFileStreamingOutput extends FileStreamingOutput implements AutoCloseable {

  /**
   * Set once the file has been deleted, so that write and close, in either order or from different
   * threads, delete it only once.
   */
  private volatile boolean cleaned;

  // 1 MB
  private static final int CHUNK_SIZE = 1024 * 1024;

  /**
   * Create a new instance with the given file.
   *
   * @param file A {@link File} that contains the actual data to write
   */
  public ChunkedFileStreamingOutput(@NotNull File file) {
    super(file);
    this.cleaned = false;
  }

  /**
   * Create a new instance with the given file and name.
   *
   * @param file          A {@link File} that contains the actual data to write
   * @param fileName      name for the actual file
   * @param fileMediaType the media type of the written file
   */
  public ChunkedFileStreamingOutput(@NotNull File file, @Nullable String fileName, @Nullable MediaType fileMediaType) {
    super(file);
    // The size is read here, before write or close can delete the file.
    this.fileSize = FileUtils.sizeOf(file);
    this.cleaned = false;

    // A null name or media type keeps the value the superclass set.
    if (fileName != null) {
      this.fileName = fileName;
    }

    if (fileMediaType != null) {
      this.fileMediaType = fileMediaType;
    }
  }

  @Override
  public void write(final OutputStream output) throws IOException {
    try (
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis, CHUNK_SIZE)
    ) {
      byte[] buffer = new byte[CHUNK_SIZE];
      int bytesRead;

      // Flushing after each read pushes every chunk of up to 1 MB on to the client. A 2.5 MB file
      // goes out as 1 MB, 1 MB and 0.5 MB.
      while ((bytesRead = bis.read(buffer)) != -1) {
        output.write(buffer, 0, bytesRead);
        output.flush();
      }

    } finally {
      // Deletion runs even when the copy fails. The instance is therefore single-use: a second
      // write finds no file and throws FileNotFoundException.
      cleanup();
    }
  }

  protected synchronized void cleanup() {
    if (!cleaned) {
      FileUtils.deleteQuietly(file);
      cleaned = true;
    }
  }

  @Override
  public void close() throws Exception {
    cleanup();
  }
}
