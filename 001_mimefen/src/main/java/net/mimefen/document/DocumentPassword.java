/*
 * Builds a read-only JSON view of a document's protection: three flags report whether an open
 * password, a permission password or a certificate is held, each found by asking the wrapped
 * IPasswordExtended about one material class, plus an optional recipient list. Either constructor
 * accepts null for both inputs. A missing password object keeps the default PasswordExtended, and
 * a missing recipient list stays null.
 */
package net.mimefen.document;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import net.mimefen.password.CertificateMaterialPassword;
import net.mimefen.password.IPasswordExtended;
import net.mimefen.password.OwnerTextMaterialPassword;
import net.mimefen.password.PasswordExtended;
import net.mimefen.password.UserTextMaterialPassword;
import net.mimefen.pdf.trailer.RecipientEntry;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.Nullable;

@Schema(name = "Document_Password", description = "Contains password information if it is a PDF document", accessMode = Schema.AccessMode.READ_ONLY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentPassword {
    /**
     * Stays null unless a list is passed, so NON_NULL inclusion drops the field from the JSON
     * instead of writing an empty array.
     */
    @Nullable
    private List<RecipientEntry> recipients = null;

    /**
     * The flag methods call this without a null check, so the constructor only replaces it with a
     * non-null value.
     */
    private IPasswordExtended passwordExtended = new PasswordExtended();

    /**
     * @param recipients The recipients list
     */
    @JsonCreator
    public DocumentPassword(@JsonProperty("recipients") final @Nullable List<RecipientEntry> recipients) {
        // Jackson fills only the recipients, so a deserialized instance always holds the default
        // PasswordExtended; the flags are getters only and are never read back from JSON.
        this(null, recipients);
    }

    /**
     * @param passwordExtended The password data
     * @param recipients       The recipients list
     */
    public DocumentPassword(
            final @Nullable IPasswordExtended passwordExtended,
            final @Nullable List<RecipientEntry> recipients) {
        if (passwordExtended != null) {
            this.passwordExtended = passwordExtended;
        }
        if (recipients != null) {
            // Copies the list, so later changes to the caller's list do not alter this view.
            this.recipients = new ArrayList<>(recipients);
        }
    }

    /**
     * @return true, if there is an open password
     */
    @JsonProperty("isOpenSet")
    @Schema(description = "True, if an open password is set", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean isOpenSet() {
        try {
            return passwordExtended.isSet(UserTextMaterialPassword.class);
        } catch (final ResultException e) {
            // A ResultException from the lookup is reported as "not set" rather than thrown, so
            // building the JSON does not fail on it.
            return false;
        }
    }

    /**
     * @return true, if there is a permission password
     */
    @JsonProperty("isPermissionSet")
    @Schema(description = "True, if an permission password is set", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean isPermissionSet() {
        try {
            return passwordExtended.isSet(OwnerTextMaterialPassword.class);
        } catch (final ResultException e) {
            return false;
        }
    }

    /**
     * @return true, if there is a certificate
     */
    @JsonProperty("isCertificateSet")
    @Schema(description = "True, if an certificate is set", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean isCertificateSet() {
        try {
            return passwordExtended.isSet(CertificateMaterialPassword.class);
        } catch (final ResultException e) {
            return false;
        }
    }

    /**
     * @return A list all recipients
     */
    @Schema(description = "List of recipients which are allowed to open the document", accessMode = Schema.AccessMode.READ_ONLY)
    @Nullable
    public List<RecipientEntry> getRecipients() {
        // Returns the internal copy itself, not a further copy.
        return recipients;
    }

    /**
     * Type of password for a pdf
     */
    public enum Type {
        OPEN, PERMISSION
    }

}
