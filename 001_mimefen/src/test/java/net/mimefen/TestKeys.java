/*
 * Builds the test key store once by running keytool from the running JDK, caches its bytes and
 * hands each caller a copy.
 */
package net.mimefen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A JKS key store with one self-signed RSA key pair, made once by the JDK's keytool.
 */
public final class TestKeys {

    public static final String PASSWORD = "secret";
    public static final String ALIAS = "signer";

    private static byte[] keyStore;

    private TestKeys() {
    }

    /**
     * Synchronized so that tests on parallel threads run keytool only once; the temporary file and
     * its folder are removed after reading.
     */
    public static synchronized byte[] keyStore() throws Exception {
        if (keyStore == null) {
            Path file = Files.createTempDirectory("keys").resolve("store.jks");
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test",
                    "-validity", "2", "-storetype", "JKS", "-keystore", file.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            // Standard error goes into the same stream, so this read drains all output before
            // waitFor. The output becomes the failure message if keytool exits with a code other
            // than zero.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, process.waitFor(), output);
            keyStore = Files.readAllBytes(file);
            Files.delete(file);
            Files.delete(file.getParent());
        }
        // Returns a copy, so a caller that changes its array leaves the cached bytes intact.
        return keyStore.clone();
    }
}
