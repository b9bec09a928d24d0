package net.mimefen.document.streaming;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.Date;

import net.mimefen.document.IDocumentInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the base interface for a streaming output
 */
public interface BaseStreamingOutput extends StreamingOutput {

  /**
   * Returns the media type of the streaming output
   *
   * @return media type
   */
  @NotNull MediaType getMediaType();

  /**
   * Returns the filename of the streaming output
   *
   * @return filename
   */
  @NotNull String getFileName();

  /**
   * Returns the size of the streaming output
   *
   * @return size
   */
  long getFileSize();

  /**
   * Returns the last modified date
   *
   * @return date
   */
  @NotNull Date getLastModifiedDate();

  /**
   * Returns a streaming output that reflects the given document info.
   */
  @NotNull BaseStreamingOutput update(@NotNull IDocumentInfo documentInfo);

  /**
   * Builds the value for an HTTP Content-Disposition header.
   */
  @NotNull String buildContentDisposition();

}
