package net.mimefen.system.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.worker.signature.keystore.KeyStoreType;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects certificates, with their private keys where readable, from key stores and single
 * certificates.
 */
public class CertificateReader {

    private final List<CertificateEntry> certificates = new ArrayList<>();

    /**
     * Creates an empty reader
     */
    public CertificateReader() {

    }

    /**
     * Reads the certificates of a key store. Only aliases passing the filter of the options are
     * read. A private key is read with the password the options hold for its alias, else with the
     * key store password.
     *
     * @param keyStoreType       type of the key store
     * @param inputStream        key store data
     * @param certificateOptions passwords and filters
     * @throws ResultException the key store cannot be decoded, or a private key cannot be read and
     *                         its access errors are not skipped
     */
    public CertificateReader(@NotNull KeyStoreType keyStoreType,
                             @NotNull InputStream inputStream,
                             @NotNull CertificateOptions certificateOptions) throws ResultException {
        char[] keyStorePassword = certificateOptions.getKeyStorePasswordAsChar();
        KeyStore keyStore;
        List<String> aliases;
        try {
            keyStore = KeyStoreType.getKeyStoreInstance(keyStoreType, new KeyStore.PasswordProtection(keyStorePassword));
            keyStore.load(inputStream, keyStorePassword);
            aliases = Collections.list(keyStore.aliases());
        } catch (IOException | GeneralSecurityException ex) {
            throw new ResultException(Result.build(Error.PDF_CERTIFICATE_KEYSTORE_DECODE_ERROR, ex));
        }

        for (String alias : aliases) {
            if (!certificateOptions.testFilter(alias)) {
                continue;
            }
            try {
                Certificate certificate = keyStore.getCertificate(alias);
                if (!(certificate instanceof X509Certificate)) {
                    continue;
                }
                certificates.add(new CertificateEntry((X509Certificate) certificate,
                        readPrivateKey(keyStore, alias, certificateOptions),
                        alias,
                        null,
                        certificateOptions.getKeyStoreOrigin()));
            } catch (GeneralSecurityException ex) {
                throw new ResultException(Result.build(Error.PDF_CERTIFICATE_KEYSTORE_DECODE_ERROR, ex));
            }
        }
    }

    @Nullable
    private static PrivateKey readPrivateKey(@NotNull KeyStore keyStore,
                                             @NotNull String alias,
                                             @NotNull CertificateOptions certificateOptions)
            throws GeneralSecurityException, ResultException {
        if (!keyStore.isKeyEntry(alias)) {
            return null;
        }
        String aliasPassword = certificateOptions.findPassword(alias);
        char[] keyPassword = aliasPassword != null ? aliasPassword.toCharArray() : certificateOptions.getKeyStorePasswordAsChar();
        if (keyPassword == null) {
            // No password known for the key
            return null;
        }
        try {
            Key key = keyStore.getKey(alias, keyPassword);
            return key instanceof PrivateKey ? (PrivateKey) key : null;
        } catch (GeneralSecurityException ex) {
            if (certificateOptions.isSkipPrivateKeyAccessError()) {
                return null;
            }
            throw new ResultException(Result.build(Error.PDF_CERTIFICATE_PRIVATE_KEY_FAILURE, ex).addParameter(alias));
        }
    }

    /**
     * @param certificateEntry certificate to add
     * @return this reader
     */
    @NotNull
    public CertificateReader addCertificate(@NotNull CertificateEntry certificateEntry) {
        certificates.add(certificateEntry);
        return this;
    }

    /**
     * Adds a certificate without private key and alias name
     *
     * @param x509Certificate certificate to add
     * @param keyStoreOrigin  origin of the certificate
     * @return this reader
     */
    @NotNull
    public CertificateReader addCertificate(@NotNull X509Certificate x509Certificate, @NotNull KeyStoreOrigin keyStoreOrigin) {
        return addCertificate(new CertificateEntry(x509Certificate, null, null, null, keyStoreOrigin));
    }

    public void addAllCertificates(@NotNull List<CertificateEntry> certificateEntries) {
        certificates.addAll(certificateEntries);
    }

    @NotNull
    public List<CertificateEntry> getCertificates() {
        return certificates;
    }

    public int getCertificateCount() {
        return certificates.size();
    }

    /**
     * @param index position of the certificate
     * @return certificate or null, if there is none at the position
     */
    @Nullable
    public CertificateEntry getCertificate(int index) {
        return index >= 0 && index < certificates.size() ? certificates.get(index) : null;
    }

    /**
     * Builds a new key store of the given type holding all certificates of this reader, each with
     * its private key where present. Keys are protected with the key store password. An entry
     * without alias name gets its position as alias.
     *
     * @param keyStoreType     type of the key store
     * @param keyStorePassword password of the key store and its keys
     * @return loaded key store
     * @throws ResultException the key store cannot be created or filled
     */
    @NotNull
    public KeyStore getKeystore(@NotNull KeyStoreType keyStoreType, @NotNull String keyStorePassword) throws ResultException {
        char[] password = keyStorePassword.toCharArray();
        try {
            KeyStore keyStore = KeyStoreType.getKeyStoreInstance(keyStoreType, new KeyStore.PasswordProtection(password));
            keyStore.load(null, password);
            for (int index = 0; index < certificates.size(); index++) {
                CertificateEntry entry = certificates.get(index);
                String alias = StringUtils.defaultIfEmpty(entry.getAliasName(), String.valueOf(index));
                if (entry.getPrivateKey() != null) {
                    keyStore.setKeyEntry(alias, entry.getPrivateKey(), password, new Certificate[]{entry.getX509Certificate()});
                } else {
                    keyStore.setCertificateEntry(alias, entry.getX509Certificate());
                }
            }
            return keyStore;
        } catch (IOException | GeneralSecurityException ex) {
            throw new ResultException(Result.build(Error.PDF_CERTIFICATE_KEYPAIR_FAILURE, ex));
        }
    }
}
