package net.mimefen.document.streaming;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation for a {@link jakarta.ws.rs.core.StreamingOutput}, which works on a {@link InputStream} as base for the data.
 */
public class InputStreamStreamingOutput extends AbstractStreamingOutput {

  private final static int BUFFER_SIZE = 64 * 1024; // 64kB

  private final InputStream inputStream;

  /**
   * Create a new instance with the given input stream, filename, filesize and media type.
   *
   * @param inputStream the input stream as the source for the output
   * @param fileName    name for the actual output file
   * @param fileSize    the size of the output file
   * @param mediaType   the media type of the written file
   */
  public InputStreamStreamingOutput(@NotNull InputStream inputStream, @NotNull String fileName, long fileSize, @NotNull MediaType mediaType) {
    // No file backs this output, so null is passed as the file.
    super(null);
    this.inputStream = inputStream;

    this.fileName = fileName;
    // The size is taken as given and is not checked against the stream's length.
    this.fileSize = fileSize;
    this.fileMediaType = mediaType;
  }

  public void write(OutputStream output) throws IOException, WebApplicationException {
    // The source stream is closed after copying, even on failure. A second write would read a
    // closed stream.
    try (InputStream inputStream = this.inputStream) {
      IOUtils.copy(this.inputStream, output, BUFFER_SIZE);
    }
  }
}
