/*
 * Turns a JSON array of base64 strings back into a list of X.509 certificates, reversing the
 * output of X509CertificateSerializer. One shared factory is built in the static initializer, and
 * each string is decoded and then parsed by it.
 */
package net.mimefen.ws.rest.auth;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Jackson X509 certificate deserializer
 */
public class X509CertificateDeserializer extends JsonDeserializer<List<X509Certificate>> {

    /**
     * X509 certificate factory
     */
    private static final CertificateFactory certificateFactory;

    static {
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (final CertificateException exception) {
            // Without an X.509 factory the class cannot load, so the failure shows up on first
            // use, not on each call.
            throw new IllegalStateException("Unable to access X.509 certificate factory");
        }
    }

    /**
     * Deserializes a list of certificates from a JSON string array containing base64 encoded certificates
     *
     * @param parser     JSON parser
     * @param ctxt       Deserialization context
     * @return list of certificates
     * @throws IOException on parsing errors
     */
    @Override
    public List<X509Certificate> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        List<X509Certificate> certificates = new ArrayList<>();
        // Reads the whole array in one step, so every element must be a string.
        String[] encodedCertificates = parser.readValueAs(String[].class);

        for (String encodedCertificate : encodedCertificates) {
            // Uses the same base64 variant the serializer writes. Malformed base64 makes Jackson
            // throw IllegalArgumentException.
            byte[] data = Base64Variants.MIME_NO_LINEFEEDS.decode(encodedCertificate);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            try {
                certificates.add((X509Certificate) certificateFactory.generateCertificate(input));
            } catch (final CertificateException exception) {
                // One unparsable certificate fails the whole list instead of being skipped.
                throw new IOException("Unable to parse X509 certificate", exception);
            }
        }

        return certificates;
    }
}
