package net.mimefen.ws.rest.beans.limits;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Limits bean implementation for authenticated user.
 *
 */
@Schema (
    name        = "Auth_UserLimits",
    description = "Document limits for the authenticated user"
)
public class UserLimits extends AbstractLimitsBean {

  private int uploadLimit;

  private int  maxFiles;

  private int  diskSpaceLimit;

  // Starts with every limit at 0, which hasLimits reads as no limits at all.
  public UserLimits() {
    this(0, 0, 0);
  }

  /**
   * Creates a new UserLimits by cloning an existing one.
   *
   * @param userLimits other limit bean
   */
  public UserLimits(final UserLimits userLimits) {
    // Field-by-field copy; a null source throws NullPointerException.
    this.uploadLimit = userLimits.uploadLimit;
    this.maxFiles = userLimits.maxFiles;
    this.diskSpaceLimit = userLimits.diskSpaceLimit;
  }

  /**
   * Creates a new UserLimits by custom limits.
   * @param uploadLimitUser limit
   * @param maxFilesUser max file count
   * @param diskSpaceLimitUser disk space limit
   */
  public UserLimits(
      final int uploadLimitUser,
      final int maxFilesUser,
      final int diskSpaceLimitUser) {
    this.uploadLimit  = uploadLimitUser;
    this.maxFiles     = maxFilesUser;
    this.diskSpaceLimit = diskSpaceLimitUser;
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

  // True as soon as one value is positive. Zero or negative values, which the setters accept
  // unchecked, all mean disabled.
  @Override
  public boolean hasLimits() {
    return uploadLimit > 0 || maxFiles > 0 || diskSpaceLimit > 0;
  }
}
