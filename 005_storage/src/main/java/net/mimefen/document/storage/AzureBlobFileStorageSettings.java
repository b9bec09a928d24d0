/*
 * Holds the Azure Blob storage's settings on top of the shared file storage settings: a container
 * name, and an authentication type that decides what the password field holds. Every getter here
 * returns a non-null value. The setters turn null into an empty container name or SHARED_KEY, and
 * getPassword turns a null password from the base class into an empty string.
 */
package net.mimefen.document.storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of the Azure Blob file storage as provider-file-azure-blob.yaml holds them: the blob
 * endpoint url (e.g. http://host:port/accountname or https://accountname.blob.core.windows.net),
 * the password (account key, SAS token or connection string, by authentication type), the
 * container name and the authentication type.
 */
public class AzureBlobFileStorageSettings extends FileStorageSettings {

    /**
     * How the client signs in; the password field holds the secret of the chosen type.
     */
    public enum AuthenticationType {
        /**
         * Shared access signature token in the password field
         */
        SAS_TOKEN,
        /**
         * Full connection string in the password field; the url is not used
         */
        CONNECTION_STRING,
        /**
         * DefaultAzureCredential (AAD/RBAC); the password field is not used
         */
        DEFAULT_AZURE_CREDENTIAL,
        /**
         * Account name from the url and account key in the password field
         */
        SHARED_KEY
    }

    /**
     * Empty means no container is configured.
     */
    private String containerName = "";
    /**
     * SHARED_KEY is the default both at construction and when null is set.
     */
    private AuthenticationType authenticationType = AuthenticationType.SHARED_KEY;

    /**
     * @return the container name, empty if none is set (the provider then derives one from the
     * namespace)
     */
    @NotNull
    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(@Nullable String containerName) {
        this.containerName = containerName == null ? "" : containerName;
    }

    /**
     * @return the password, empty if none is set
     */
    @Override
    @NotNull
    public String getPassword() {
        // The base class may hold null. Mapping it to an empty string lets callers test for
        // emptiness without a null check.
        String password = super.getPassword();
        return password == null ? "" : password;
    }

    /**
     * @return the authentication type, SHARED_KEY if none is set
     */
    @NotNull
    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(@Nullable AuthenticationType authenticationType) {
        this.authenticationType = authenticationType == null ? AuthenticationType.SHARED_KEY : authenticationType;
    }
}
