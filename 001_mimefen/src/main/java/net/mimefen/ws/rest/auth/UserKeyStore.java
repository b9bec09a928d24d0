package net.mimefen.ws.rest.auth;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.worker.signature.keystore.KeyStoreType;
import net.mimefen.system.keystore.CertificateEntry;
import net.mimefen.system.keystore.CertificateOptions;
import net.mimefen.system.keystore.CertificateReader;
import net.mimefen.system.keystore.KeyStoreOrigin;
import net.mimefen.system.keystore.KeyStorePassword;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Container and handling for key store data
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class UserKeyStore {

    /**
     * Data
     */
    private byte[] data = {};

    /**
     * Keystore name
     */
    @JsonProperty("keyStoreName")
    private final String keyStoreName;

    /**
     * Local keystore file
     */
    @JsonProperty("keyStoreFile")
    @Nullable
    private File keyStoreFile = null;

    /**
     * Keystore password
     */
    @JsonProperty("keyStorePassword")
    @Nullable
    private KeyStorePassword keyStorePassword = null;

    /**
     * Origin of the keystore
     */
    @JsonProperty("keyStoreOrigin")
    private KeyStoreOrigin keyStoreOrigin;

    /**
     * Keystore accessible
     */
    @JsonProperty("isKeyStoreAccessible")
    private boolean keyStoreAccessible = false;

    /**
     * Json creator
     *
     * @param keyStoreAccessible true if the key store can be read
     * @param keyStoreOrigin     origin of the key store
     */
    @JsonCreator
    @TestOnly
    public UserKeyStore(
            @JsonProperty("isKeyStoreAccessible") final boolean keyStoreAccessible,
            @JsonProperty("keyStoreOrigin") final KeyStoreOrigin keyStoreOrigin) {
        // Used by Jackson. The name is a random UUID without hyphens (32 characters), not the
        // serialized keyStoreName. Data stays empty and the file stays null.
        this.keyStoreAccessible = keyStoreAccessible;
        this.keyStoreOrigin = keyStoreOrigin;
        this.keyStoreName = UUID.randomUUID()
                .toString()
                .replaceAll("-", "");
    }

    /**
     * Create a principal key store
     *
     * @param keyStoreName name of the key store
     * @param data         key store data
     */
    public UserKeyStore(@NotNull final String keyStoreName,
                        final byte @NotNull [] data) {
        this.keyStoreOrigin = KeyStoreOrigin.PRINCIPAL;
        this.keyStoreName = keyStoreName;
        // The array is stored as given, not copied. Origin is always PRINCIPAL.
        this.data = data;
    }

    /**
     * Create a global key store instance
     */
    public UserKeyStore() {
        // Global keystores count as accessible without being read, and readKeyStore leaves that
        // true because it has nothing to read for this origin.
        this.keyStoreOrigin = KeyStoreOrigin.GLOBAL;
        this.keyStoreName = KeyStoreOrigin.GLOBAL.name();
        this.keyStoreAccessible = true;
    }

    /**
     * Create a local key store instance
     *
     * @param keyStoreName name of the key store
     * @param keyStoreFile local fs path to key store
     */
    public UserKeyStore(@NotNull final String keyStoreName,
                        @NotNull final File keyStoreFile) {
        this.keyStoreOrigin = KeyStoreOrigin.LOCAL;
        this.keyStoreName = keyStoreName;
        this.keyStoreFile = keyStoreFile;
    }

    /**
     * True when the key store has been read successfully
     *
     * @return Returns true, when the key store has been read successfully
     */
    public boolean isKeyStoreAccessible() {
        return keyStoreAccessible;
    }

    /**
     * Set a password for the key store and its entries
     *
     * @param keyStorePassword new user defined password to use for the key store and entries
     */
    public void updatePassword(@NotNull final KeyStorePassword keyStorePassword) {
        // The first call stores a new instance built from the argument. Later calls update that
        // instance in place.
        if (this.keyStorePassword == null) {
            this.keyStorePassword = new KeyStorePassword(keyStorePassword);
            return;
        }

        this.keyStorePassword.update(keyStorePassword);
    }

    /**
     * Sets up certificate options
     *
     * @return certificate options
     */
    private CertificateOptions createCertificateOptions() {
        KeyStorePassword preparedKeyStorePassword;

        if (keyStorePassword == null) {
            // Without a user-set password, a default KeyStorePassword is used.
            preparedKeyStorePassword = new KeyStorePassword();
        } else {
            preparedKeyStorePassword = keyStorePassword;
        }

        CertificateOptions certificateOptions = CertificateOptions.createInstance(preparedKeyStorePassword.getKeyStorePassword());
        certificateOptions.setKeyStoreOrigin(keyStoreOrigin);
        Map<String, String> aliases = preparedKeyStorePassword.getAliases();

        for (final Map.Entry<String, String> entry : aliases.entrySet()) {
            // Aliases whose password is null get no alias password.
            if (entry.getValue() != null) {
                certificateOptions.addAliasPassword(entry.getKey(), entry.getValue());
            }
        }

        // Private keys that cannot be accessed are skipped instead of failing
        certificateOptions.setSkipPrivateKeyAccessError(true);

        return certificateOptions;
    }

    /**
     * Read keystore into the certificate reader
     *
     * @param certificateReader certificate reader
     * @return result of action
     */
    public Result readKeyStore(@NotNull final CertificateReader certificateReader) {
        Result result = Result.SUCCESS;

        // keyStoreOrigin must not be null here, since switching on a null enum throws
        // NullPointerException.
        switch (keyStoreOrigin) {
            case LOCAL:
                result = readLocalKeyStore(certificateReader);
                break;
            case PRINCIPAL:
                result = readPrincipalCertificatesAndKeyStores(certificateReader);
                break;
            default:
                // Nothing to read for other origins
                break;
        }

        // The flag reflects only the latest read. Any origin other than LOCAL or PRINCIPAL yields
        // success.
        keyStoreAccessible = result.isSuccess();

        return result;
    }

    /**
     * Read local key store from the key store file
     *
     * @param certificateReader certificate reader
     * @return result of action
     */
    private Result readLocalKeyStore(@NotNull final CertificateReader certificateReader) {
        // Because this counts as success, a missing file leaves the keystore marked accessible.
        if (keyStoreFile == null || !keyStoreFile.exists() || !keyStoreFile.canRead()) {
            // A missing or unreadable key store file is ignored
            return Result.SUCCESS;
        }

        try (FileInputStream fileInputStream = new FileInputStream(keyStoreFile)) {
            return readKeyStore(fileInputStream, certificateReader);
        } catch (IOException ex) {
            return Result.build(net.mimefen.result.Error.PDF_CERTIFICATE_KEYSTORE_DECODE_ERROR, ex);
        }
    }

    /**
     * Read certificate and key store data provided by principal
     *
     * @param certificateReader certificate reader
     * @return result of action
     */
    private Result readPrincipalCertificatesAndKeyStores(@NotNull final CertificateReader certificateReader) {
        // Only null data is skipped. An empty array is still handed to the keystore parser.
        if (this.data == null) {
            return Result.SUCCESS;
        }

        try (ByteArrayInputStream dataAsStream = new ByteArrayInputStream(this.data)) {
            return readKeyStore(dataAsStream, certificateReader);
        } catch (IOException ex) {
            return Result.build(net.mimefen.result.Error.PDF_CERTIFICATE_KEYSTORE_DECODE_ERROR, ex);
        }
    }

    /**
     * Read key store from input stream into the certificate reader
     *
     * @param inputStreamKeystore input stream
     * @param certificateReader   certificate reader
     * @return result of action
     */
    private Result readKeyStore(@NotNull final InputStream inputStreamKeystore,
                                @NotNull final CertificateReader certificateReader) {
        CertificateOptions certificateOptions = createCertificateOptions();
        try {
            // Data is always parsed as JKS. A ResultException while opening or listing returns its
            // result before any entries are added to the target reader.
            CertificateReader userCertificateReader = new CertificateReader(KeyStoreType.JKS,
                    inputStreamKeystore,
                    certificateOptions);
            List<CertificateEntry> certificateEntries = userCertificateReader.getCertificates();

            for (final CertificateEntry certificateEntry : certificateEntries) {
                // Each entry carries the name of the keystore it came from, e.g. "PRINCIPAL0".
                certificateEntry.setKeyStoreName(keyStoreName);
            }

            certificateReader.addAllCertificates(certificateEntries);
        } catch (ResultException ex) {
            return ex.getResult();
        }
        return Result.SUCCESS;
    }

    /**
     * @return origin of the key store
     */
    public KeyStoreOrigin getKeyStoreOrigin() {
        return keyStoreOrigin;
    }

    /**
     * @return name of the key store
     */
    @NotNull
    public String getKeyStoreName() {
        // A null or empty name is returned as "".
        return StringUtils.isEmpty(keyStoreName) ? "" : keyStoreName;
    }

    /**
     * @return User set key store password
     */
    @Nullable
    public KeyStorePassword getKeyStorePassword() {
        return keyStorePassword;
    }

}
