/*
 * Holds one certificate, with an optional private key, as serialisable encoded bytes plus the
 * names needed to decode them. The constructors take the entry apart into those bytes.
 * createCertificateReader decodes them back into a reader, and both getPassword and the PKCS12
 * export go through it. validate checks only whether the bytes are present, not whether they
 * decode.
 */
package net.mimefen.password;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.worker.signature.keystore.KeyStoreType;
import net.mimefen.system.keystore.CertificateEntry;
import net.mimefen.system.keystore.CertificateReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CertificateMaterialPassword extends AbstractMaterialPassword<CertificateEntry> implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * Protects the exported PKCS12 store; a null constructor argument leaves this empty default in
     * place.
     */
    @SuppressWarnings("unused")
    @JsonProperty("keystorePassword")
    private String keyStorePassword = "";

    @SuppressWarnings("unused")
    @JsonProperty("aliasName")
    @Nullable
    private String aliasName = "";

    /**
     * Holds the certificate's encoded form; isSet and validate depend only on whether this is
     * non-null.
     */
    @SuppressWarnings("unused")
    @JsonProperty("encodedCertificate")
    private byte @Nullable [] encodedCertificate;

    /**
     * Stored with PrivateKey.getEncoded and decoded later as a PKCS8EncodedKeySpec.
     */
    @SuppressWarnings("unused")
    @JsonProperty("encodedPrivateKey")
    private byte @Nullable [] encodedPrivateKey;

    /**
     * Passed to KeyFactory.getInstance on decode, so it must name the algorithm the key was
     * encoded with.
     */
    @SuppressWarnings("unused")
    @JsonProperty("keyAlgorithm")
    private String keyAlgorithm = "RSA";

    /**
     * The constructor overwrites this with the public key's format name, which is later passed to
     * CertificateFactory.getInstance.
     */
    @SuppressWarnings("unused")
    @JsonProperty("certificateFormat")
    private String certificateFormat = "X.509";

    public CertificateMaterialPassword() {

    }

    public CertificateMaterialPassword(@NotNull CertificateEntry certificateEntry,
                                       @Nullable String keyStorePassword)
            throws ResultException {
        // Wraps the single entry in a new reader so the reader-based constructor does all the
        // work.
        this(new CertificateReader().addCertificate(certificateEntry), keyStorePassword);
    }

    public CertificateMaterialPassword(@NotNull CertificateReader certificateReader,
                                       @Nullable String keyStorePassword)
            throws ResultException {
        if (keyStorePassword != null) {
            this.keyStorePassword = keyStorePassword;
        }
        // Only one certificate can be stored, so a reader holding two or more is rejected.
        if (certificateReader.getCertificateCount() > 1) {
            throw new ResultException(Result.build(Error.PDF_CERTIFICATE_CERTIFICATE_FAILURE));
        }
        // set material
        CertificateEntry certificateEntry = certificateReader.getCertificate(0);
        // A reader with no certificate gives a null entry here and fails the same way.
        if (certificateEntry == null) {
            throw new ResultException(Result.build(Error.PDF_CERTIFICATE_CERTIFICATE_FAILURE));
        }
        X509Certificate x509Certificate = certificateEntry.getX509Certificate();
        try {
            this.aliasName = certificateEntry.getAliasName();
            this.encodedCertificate = x509Certificate.getEncoded();
            this.certificateFormat = x509Certificate.getPublicKey().getFormat();

            // The key is optional; without one, encodedPrivateKey stays null and validate later
            // reports the private-key failure.
            PrivateKey privateKey = certificateEntry.getPrivateKey();
            if (privateKey != null) {
                this.keyAlgorithm = privateKey.getAlgorithm();
                this.encodedPrivateKey = privateKey.getEncoded();
            }
        } catch (CertificateEncodingException e) {
            throw new ResultException(Result.build(Error.PDF_CERTIFICATE_CERTIFICATE_FAILURE));
        }
    }

    /**
     * Any decoding failure, including an unknown format or algorithm name, is swallowed and an
     * empty reader is returned. getPassword then yields no entry and the exported store holds no
     * key.
     */
    @NotNull
    private CertificateReader createCertificateReader() {
        CertificateReader certificateReader = new CertificateReader();
        if (encodedCertificate == null) {
            return certificateReader;
        }
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance(certificateFormat);
            InputStream in = new ByteArrayInputStream(encodedCertificate);
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);

            PrivateKey privateKey = null;
            if (encodedPrivateKey != null) {
                KeyFactory kf = KeyFactory.getInstance(keyAlgorithm);
                privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
            }

            return new CertificateReader().addCertificate(new CertificateEntry(cert, privateKey, aliasName, null, null));
        } catch (Exception ex) {
            return certificateReader;
        }
    }

    @Override
    public @Nullable CertificateEntry getPassword() {
        CertificateReader certificateReader = createCertificateReader();
        // Returns index 0 of the rebuilt reader, so the result depends on decoding having
        // succeeded.
        return certificateReader.getCertificate(0);
    }

    @Override
    public boolean isSet() {
        return encodedCertificate != null;
    }

    @Override
    public @NotNull Result validate() {
        // For example, certificate bytes without key bytes give 1 and 0, which skips the first two
        // checks and returns PDF_CERTIFICATE_PRIVATE_KEY_FAILURE. Key bytes alone give
        // PDF_CERTIFICATE_CERTIFICATE_FAILURE.
        int certificateCount = (encodedCertificate != null) ? 1 : 0;
        int privateKeyCount = (encodedPrivateKey != null) ? 1 : 0;

        if (privateKeyCount == 0 && certificateCount == 0) {
            return Result.build(Error.PDF_CERTIFICATE_KEYPAIR_MISSING);
        }
        if (certificateCount != 1) {
            return Result.build(Error.PDF_CERTIFICATE_CERTIFICATE_FAILURE);
        }
        if (privateKeyCount != 1) {
            return Result.build(Error.PDF_CERTIFICATE_PRIVATE_KEY_FAILURE);
        }
        return Result.SUCCESS;
    }

    @NotNull
    public InputStream getKeyStoreAsPKCS12Stream() throws ResultException {
        // Builds the keystore from the decoded entry and serialises it into memory with the same
        // password. It then returns a stream over the bytes; store errors become
        // PDF_CERTIFICATE_KEYPAIR_FAILURE.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            CertificateReader certificateReader = createCertificateReader();
            KeyStore keyStore = certificateReader.getKeystore(KeyStoreType.PKCS12, keyStorePassword);
            keyStore.store(outputStream, keyStorePassword.toCharArray());
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException ex) {
            throw new ResultException(Result.build(Error.PDF_CERTIFICATE_KEYPAIR_FAILURE, ex));
        }
    }

    @NotNull
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    @NotNull
    public String getKeyStoreAlias() {
        // The alias may be null, coming from the entry or from JSON, so callers always get a
        // string.
        return aliasName != null ? aliasName : "";
    }

}
