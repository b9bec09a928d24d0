/*
 * Holds one finished response as HTTPRequestPool.execute filled it. The package-private
 * constructor keeps creation inside this package, and every field is set once.
 */
package net.mimefen.http;

import java.nio.charset.Charset;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A response read completely into memory. Error statuses (4xx, 5xx) are responses as well.
 */
public class HTTPResponse {

    private final int statusCode;
    private final Map<String, String> headers;
    private final byte[] payload;
    private final Charset charset;

    /**
     * Stores the given map and array without copying, so the data stays as received only while
     * callers leave the returned array and map unchanged.
     */
    HTTPResponse(int statusCode, @NotNull Map<String, String> headers, byte @NotNull [] payload, @NotNull Charset charset) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.payload = payload;
        this.charset = charset;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the response headers, one value per name (several values of one name are joined
     * with ", ")
     */
    @NotNull
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * @return the body, empty if there is none
     */
    public byte @NotNull [] getPayload() {
        return payload;
    }

    /**
     * @return the charset of the Content-Type header, UTF-8 if it names none
     */
    @NotNull
    public Charset getCharset() {
        return charset;
    }
}
