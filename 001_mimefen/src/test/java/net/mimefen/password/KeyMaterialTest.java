/*
 * Reads the JKS key store from TestKeys through CertificateReader under several options. It then
 * turns the read entry into certificate material, which goes through JSON and a PKCS12 key store.
 * Last, it feeds key stores and certificates from a user principal into user credentials and
 * unlocks them with a password.
 */
package net.mimefen.password;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import net.mimefen.TestKeys;
import net.mimefen.result.Error;
import net.mimefen.result.ResultException;
import net.mimefen.server.worker.signature.keystore.KeyStoreType;
import net.mimefen.session.credentials.IUserCredentials;
import net.mimefen.starter.realm.IUserPrincipal;
import net.mimefen.system.keystore.CertificateEntry;
import net.mimefen.system.keystore.CertificateOptions;
import net.mimefen.system.keystore.CertificateReader;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.auth.UserCredentials;
import net.mimefen.ws.rest.beans.limits.UserLimits;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyMaterialTest {

    @BeforeAll
    static void registerProvider() {
        // The server registers BouncyCastle at start; PKCS12 key stores are bound to it
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Each call gets a fresh copy of the key store bytes, so every reader parses its own stream.
     */
    private static CertificateReader read(CertificateOptions options) throws Exception {
        return new CertificateReader(KeyStoreType.JKS, new ByteArrayInputStream(TestKeys.keyStore()), options);
    }

    /**
     * Returns the result code carried by a thrown ResultException, for comparison with Error
     * codes.
     */
    private static int code(ResultException exception) {
        return exception.getResult().getCode();
    }

    @Test
    void certificateReaderAndMaterial() throws Exception {
        // The single key pair under alias "signer" comes with its private key, because TestKeys
        // gives the key the same password as the store.
        CertificateReader reader = read(CertificateOptions.createInstance(true, TestKeys.PASSWORD));
        assertEquals(1, reader.getCertificateCount());
        CertificateEntry entry = reader.getCertificate(0);
        assertEquals(TestKeys.ALIAS, entry.getAliasName());
        assertNotNull(entry.getPrivateKey());

        // Alias filter and alias passwords: an exact alias beats a wildcard one
        CertificateOptions filtered = CertificateOptions.createInstance(true, TestKeys.PASSWORD);
        // No alias matches "other*", so the reader holds no entries at all.
        filtered.setFilter("other*");
        assertEquals(0, read(filtered).getCertificateCount());
        assertNotNull(read(CertificateOptions.createInstance(true, TestKeys.PASSWORD)
                .addAliasPassword("sign*", "wrong").addAliasPassword(TestKeys.ALIAS, TestKeys.PASSWORD))
                .getCertificate(0).getPrivateKey());
        // "s?gner" matches the alias, so its wrong password is used for the key in place of the
        // store password, and reading fails with PDF_CERTIFICATE_PRIVATE_KEY_FAILURE.
        CertificateOptions wrongKey = CertificateOptions.createInstance(true, TestKeys.PASSWORD).addAliasPassword("s?gner", "wrong");
        assertEquals(Error.PDF_CERTIFICATE_PRIVATE_KEY_FAILURE.getCode(), code(assertThrows(ResultException.class, () -> read(wrongKey))));
        // With the skip flag set, the entry is still read, only without its private key.
        assertNull(read(wrongKey.setSkipPrivateKeyAccessError(true)).getCertificate(0).getPrivateKey());
        // A wrong store password fails earlier, when the key store itself is decoded.
        assertEquals(Error.PDF_CERTIFICATE_KEYSTORE_DECODE_ERROR.getCode(), code(assertThrows(ResultException.class,
                () -> read(CertificateOptions.createInstance("wrong")))));

        // Certificate material: validation, JSON, and the PKCS12 key store made from it
        CertificateMaterialPassword material = new CertificateMaterialPassword(reader, "export");
        // "export" is the password that later protects the PKCS12 key store made from this
        // material.
        assertTrue(material.validate().isSuccess());
        // Validation returns results rather than throwing: no entry gives KEYPAIR_MISSING, and an
        // entry without a private key gives PRIVATE_KEY_FAILURE.
        assertEquals(Error.PDF_CERTIFICATE_KEYPAIR_MISSING.getCode(), new CertificateMaterialPassword().validate().getCode());
        assertEquals(Error.PDF_CERTIFICATE_PRIVATE_KEY_FAILURE.getCode(), new CertificateMaterialPassword(
                new CertificateEntry(entry.getX509Certificate(), null, "c", null, null), null).validate().getCode());
        // A reader without certificates fails in the constructor already, with a thrown
        // CERTIFICATE_FAILURE.
        assertEquals(Error.PDF_CERTIFICATE_CERTIFICATE_FAILURE.getCode(), code(assertThrows(ResultException.class,
                () -> new CertificateMaterialPassword(new CertificateReader(), null))));

        ObjectMapper objectMapper = new ObjectMapper();
        // An "extended" password holds a list of typed materials; the user text material and the
        // written certificate material share one array.
        String json = "{\"type\":\"extended\",\"material\":[{\"type\":\"user\",\"password\":\"open\"},"
                + objectMapper.writeValueAsString(material) + "]}";
        IPasswordExtended password = objectMapper.readValue(json, IPasswordExtended.class);
        assertTrue(password.getResult().isSuccess());
        // Materials are looked up by class, and isSet is false for a class that is absent from the
        // array.
        assertEquals("open", password.getPassword(UserTextMaterialPassword.class).getPassword());
        assertFalse(password.isSet(OwnerTextMaterialPassword.class));
        CertificateMaterialPassword readMaterial = password.getPassword(CertificateMaterialPassword.class);
        CertificateEntry decoded = readMaterial.getPassword();
        // The certificate and the private key bytes come through the JSON round trip unchanged.
        assertEquals(entry.getX509Certificate(), decoded.getX509Certificate());
        assertArrayEquals(entry.getPrivateKey().getEncoded(), decoded.getPrivateKey().getEncoded());

        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        // The PKCS12 stream opens with "export" for both the store and its key, and it keeps the
        // alias of the read entry.
        try (InputStream stream = readMaterial.getKeyStoreAsPKCS12Stream()) {
            pkcs12.load(stream, "export".toCharArray());
        }
        assertEquals(entry.getX509Certificate(), pkcs12.getCertificate(TestKeys.ALIAS));
        assertArrayEquals(entry.getPrivateKey().getEncoded(), pkcs12.getKey(TestKeys.ALIAS, "export".toCharArray()).getEncoded());
    }

    @Test
    void userCredentialsKeyStores() throws Exception {
        // Only the certificate is needed here; the single-argument options carry the key store
        // password.
        X509Certificate certificate = read(CertificateOptions.createInstance(TestKeys.PASSWORD)).getCertificate(0).getX509Certificate();
        UserCredentials user = UserCredentials.createNamedUser(new UserLimits());
        user.setUniqueId("abc");
        byte[] keyStore = TestKeys.keyStore();
        user.storeKeyStoresAndCertificates(new IUserPrincipal() {
            @Override
            public @NotNull String getUniqueId() {
                return "abc";
            }

            @Override
            public @NotNull List<X509Certificate> getX509CertificateList() {
                return List.of(certificate);
            }

            @Override
            public @NotNull List<byte[]> getKeyStoreList() {
                // The null entry adds nothing: the reader below holds two entries, the principal's
                // certificate and the one from the key store bytes.
                return Arrays.asList(null, keyStore);
            }
        });
        // The first key store listed for the user is named "PRINCIPAL0", and updatePassword takes
        // that name below.
        assertEquals("PRINCIPAL0", user.readUserKeyStores().get(0).getKeyStoreName());

        // Without a password the key store gives its certificate but no key
        CertificateReader reader = user.getCertificateReader();
        // Entry 0 is the principal's certificate and entry 1 comes from the key store. The key
        // store is still locked, so neither entry has a private key.
        assertEquals(2, reader.getCertificateCount());
        assertTrue(reader.getCertificates().stream().allMatch(entry -> entry.getX509Certificate().equals(certificate)
                && entry.getPrivateKey() == null));

        KeyStorePassword password = new ObjectMapper().readValue(
                "{\"keyStorePassword\":\"" + TestKeys.PASSWORD + "\"}", KeyStorePassword.class);
        // The password is bound to the key store by its name and takes effect for a reader fetched
        // afterwards.
        assertTrue(user.updatePassword("PRINCIPAL0", password).isSuccess());
        assertNotNull(user.getCertificateReader().getCertificate(1).getPrivateKey());

        // Certificates travel as base64 through the X509 serializer and deserializer
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(user);
        // User credentials write a "type" property, which lets Jackson read them back through the
        // interface IUserCredentials.
        assertTrue(json.contains("\"type\":\"user\""), json);
        IUserCredentials copy = objectMapper.readValue(json, IUserCredentials.class);
        assertEquals(certificate, copy.getCertificateReader().getCertificate(0).getX509Certificate());
    }
}
