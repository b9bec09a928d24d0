package net.mimefen.document.streaming;

import jakarta.ws.rs.WebApplicationException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation for a {@link jakarta.ws.rs.core.StreamingOutput}, which works on a temporary {@link File}.
 * The temporary file will be deleted as soon as the data has been written to the stream.
 */
public class TempFileStreamingOutput extends FileStreamingOutput implements AutoCloseable {

  /**
   * Set once the file has been deleted, so that write and close delete it only once.
   */
  private volatile boolean cleaned;

  /**
   * Create a new instance with the given file.
   *
   * @param file A {@link File} that contains the actual data to write
   */
  public TempFileStreamingOutput(@NotNull File file) {
    super(file);
    this.cleaned = false;
  }

  /**
   * {@inheritDoc}
   *
   * The temporary file will be deleted as soon the data has been written to the stream.
   */
  @Override
  public void write(OutputStream output) throws IOException, WebApplicationException {
    try {
      super.write(output);

    } finally {
      // Deletion runs even when the copy throws. Any later write fails because the file is gone.
      cleanup();
    }
  }

  /**
   * Deletes the temporary file (if it wasn't deleted already).
   */
  @Override
  public void close() {
    cleanup();
  }

  /**
   * Synchronized so the check and the delete act as one step. Delete errors are swallowed, so
   * close never throws.
   */
  private synchronized void cleanup() {
    if (!cleaned) {
      FileUtils.deleteQuietly(file);
      cleaned = true;
    }
  }

}
