package net.mimefen.ws.rest.beans.limits;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Limits bean implementation for anonymous user.
 *
 */
@Schema (
    name        = "Auth_AnonymousLimits",
    description = "Document limits for the anonymous user"
)
public class AnonymousLimits extends AbstractLimitsBean {

  private int uploadLimit;

  private int  maxFiles;

  private int  diskSpaceLimit;

  // All three limits start at 0, so a default instance reports that it has no limits.
  public AnonymousLimits() {
    this(0, 0, 0);
  }

  /**
   * Creates a new AnonymousLimits by cloning an existing one.
   *
   * @param anonymousLimits other limit bean
   */
  public AnonymousLimits(final AnonymousLimits anonymousLimits) {
    // Copies field by field; a null source throws NullPointerException before any field is set.
    this.uploadLimit = anonymousLimits.uploadLimit;
    this.maxFiles = anonymousLimits.maxFiles;
    this.diskSpaceLimit = anonymousLimits.diskSpaceLimit;
  }

  /**
   * Creates a new AnonymousLimits by custom limits.
   *
   * @param uploadLimit limit
   * @param maxFiles max file count
   * @param diskSpaceLimit disk space limit
   */
  public AnonymousLimits(
      final int uploadLimit,
      final int maxFiles,
      final int diskSpaceLimit) {
    this.uploadLimit = uploadLimit;
    this.maxFiles = maxFiles;
    this.diskSpaceLimit = diskSpaceLimit;
  }

  @Override
  @JsonProperty ("uploadLimit")
  public int getUploadLimit() {
    return uploadLimit;
  }

  @Override
  public void setUploadLimit(final int uploadLimit) {
    this.uploadLimit = uploadLimit;
  }

  @Override
  @JsonProperty ("maxFiles")
  public int getMaxFiles() {
    return maxFiles;
  }

  @Override
  public void setMaxFiles(final int maxFiles) {
    this.maxFiles = maxFiles;
  }

  @Override
  @JsonProperty ("diskSpaceLimit")
  public int getDiskSpaceLimit() {
    return diskSpaceLimit;
  }

  @Override
  public void setDiskSpaceLimit(final int diskSpaceLimit) {
    this.diskSpaceLimit = diskSpaceLimit;
  }

  // Only positive values count as limits. 0 means disabled, and a negative value, which no setter
  // rejects, is treated the same as 0.
  @Override
  public boolean hasLimits() {
    return uploadLimit > 0 || maxFiles > 0 || diskSpaceLimit > 0;
  }
}
