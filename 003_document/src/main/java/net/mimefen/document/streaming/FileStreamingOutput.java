/*
 * Copies a file's bytes into a caller-supplied output stream, which TempFileStreamingOutput reuses
 * before deleting the file.
 */
package net.mimefen.document.streaming;

import jakarta.ws.rs.WebApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation for a {@link jakarta.ws.rs.core.StreamingOutput}, which works on a {@link File}.
 */
public class FileStreamingOutput extends AbstractStreamingOutput {
  public FileStreamingOutput(@NotNull File file) {
    super(file);
  }

  public void write(OutputStream outputStream) throws IOException, WebApplicationException {
    // Try-with-resources closes only the file stream, even when copying fails; the output stream
    // stays open for the caller.
    try(FileInputStream fileInputStream = new FileInputStream(file)) {
      // Copies in 64 KiB blocks until end of file.
      IOUtils.copy(fileInputStream, outputStream, 65536);
    }
  }
}
