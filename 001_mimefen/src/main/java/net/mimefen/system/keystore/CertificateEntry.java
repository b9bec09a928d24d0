package net.mimefen.system.keystore;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A certificate with its private key, if one could be read, and where it was read from.
 */
public class CertificateEntry {

    @NotNull
    private final X509Certificate x509Certificate;
    @Nullable
    private final PrivateKey privateKey;
    @Nullable
    private final String aliasName;
    @Nullable
    private String keyStoreName;
    @Nullable
    private final KeyStoreOrigin keyStoreOrigin;

    /**
     * @param x509Certificate certificate
     * @param privateKey      private key of the certificate or null
     * @param aliasName       alias name in the key store or null
     * @param keyStoreName    name of the key store or null
     * @param keyStoreOrigin  origin of the key store or null
     */
    public CertificateEntry(@NotNull X509Certificate x509Certificate,
                            @Nullable PrivateKey privateKey,
                            @Nullable String aliasName,
                            @Nullable String keyStoreName,
                            @Nullable KeyStoreOrigin keyStoreOrigin) {
        this.x509Certificate = x509Certificate;
        this.privateKey = privateKey;
        this.aliasName = aliasName;
        this.keyStoreName = keyStoreName;
        this.keyStoreOrigin = keyStoreOrigin;
    }

    @NotNull
    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    @Nullable
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Nullable
    public String getAliasName() {
        return aliasName;
    }

    public void setKeyStoreName(@Nullable String keyStoreName) {
        this.keyStoreName = keyStoreName;
    }
}
