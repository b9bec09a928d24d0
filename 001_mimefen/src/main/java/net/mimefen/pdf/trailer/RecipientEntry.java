/*
 * Holds one recipient as an issuer name paired with a certificate serial number, mapped to JSON by
 * Jackson and described for OpenAPI by Swagger annotations. Unknown JSON properties are skipped on
 * read, and null fields are left out on write.
 */
package net.mimefen.pdf.trailer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

@Schema(
        name = "Document_Recipient",
        description = "Contains recipient information"
)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecipientEntry implements Serializable {

    /**
     * Both fields start as empty strings, so an instance made with the no-argument constructor, or
     * read from JSON that lacks a key, reports an empty string for that key.
     */
    @JsonProperty("issuer")
    private String issuer = "";
    @JsonProperty("serialNumber")
    private String serialNumber = "";

    public RecipientEntry() {
        super();
    }

    /**
     * The arguments are stored as given; the annotations mark them non-null, but the constructor
     * does not check them.
     */
    public RecipientEntry(@NotNull String issuer, @NotNull String serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The X.500 name of the recipient"
    )
    public @NotNull String getIssuer() {
        return issuer;
    }

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The serial number of the recipient's X.500 certificate"
    )
    public @NotNull String getSerialNumber() {
        return serialNumber;
    }

}
