/*
 * Shared contract for upload limits, exchanged as JSON in which a "type" property picks UserLimits
 * or AnonymousLimits when reading, and described in OpenAPI with the same discriminator. Both
 * implementations store all three limits as int fields, with 0 meaning the limit is off.
 */
package net.mimefen.ws.rest.beans.limits;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.DiscriminatorMapping;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Limits bean for documents and operations.
 *
 */
@JsonTypeInfo (
    use      = JsonTypeInfo.Id.NAME,
    property = "type"
)
@JsonSubTypes ({
    // Each subtype accepts three type names when read: the short one, its schema name and its
    // class name. The OpenAPI discriminator mapping below documents only "user" and "anonymous".
    @JsonSubTypes.Type (value = UserLimits.class,
        names = {
            "user",
            "Auth_UserLimits",
            "UserLimits"
        }),
    @JsonSubTypes.Type (value = AnonymousLimits.class,
        names = {
            "anonymous",
            "Auth_AnonymousLimits",
            "AnonymousLimits"
        })
    }
)
@Schema (
    name             = "Auth_Limits",
    subTypes         = {UserLimits.class, AnonymousLimits.class},
    discriminatorProperty = "type",
    discriminatorMapping =  {
          @DiscriminatorMapping(
              value = "user",
              schema = UserLimits.class
          ),
          @DiscriminatorMapping(
              value = "anonymous",
              schema = AnonymousLimits.class
          )}
)
public interface LimitsBean {

    // Limit for a single upload in megabytes. Unlike getDiskSpaceLimit, it does not cover the
    // total of all files.
    @Schema (
        description = "Maximum file size for uploads (in mega byte); 0 = disabled",
        minimum     = "0"
      )
    int getUploadLimit();
    void setUploadLimit(int uploadLimit);

    @Schema (
        description = "Maximum number of uploaded files; 0 = disabled",
        minimum     = "0"
    )
    int getMaxFiles();
    void setMaxFiles(int maxFiles);

    // Sum over all uploaded files in megabytes, checked against getUploadLimit, which covers one
    // file.
    @Schema (
        description = "Maximum size for all uploaded files (in mega byte); 0 = disabled",
        minimum     = "0"
    )
    int getDiskSpaceLimit();
    void setDiskSpaceLimit(int diskSpaceLimit);

    // Both implementations return true when at least one of the three limits is above 0. A
    // negative value therefore counts as off, the same as 0.
    @Schema (
        description = "Any limit set?"
    )
    boolean hasLimits();
}
