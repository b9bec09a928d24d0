package net.mimefen.ws.rest.auth;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Jackson X509 certificate serializer
 */
public class X509CertificateSerializer extends JsonSerializer<List<X509Certificate>> {

    /**
     * Serializes a list of certificates into a JSON string array with base64 encoded certificates
     *
     * @param x509CertificateList list of certificates
     * @param generator     JSON generator
     * @param serializers   Serializer provider
     * @throws IOException on serialization errors
     */
    @Override
    public void serialize(final List<X509Certificate> x509CertificateList,
                          final JsonGenerator generator,
                          final SerializerProvider serializers) throws IOException {
        try {
            // An empty list is written as [].
            generator.writeStartArray();
            for (X509Certificate x509Certificate : x509CertificateList) {
                // Each certificate is written as its encoded form in base64 without line feeds,
                // the variant the deserializer expects.
                generator.writeString(Base64Variants.MIME_NO_LINEFEEDS.encode(x509Certificate.getEncoded()));
            }
            generator.writeEndArray();
        } catch (final CertificateEncodingException exception) {
            // The array has already been opened at this point, so output may be left partly
            // written when this is thrown.
            throw new IOException("Unable to serialize X509 certificate", exception);
        }

    }
}
