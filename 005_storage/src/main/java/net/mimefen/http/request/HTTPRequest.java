/*
 * Holds everything needed for one call and turns it into a java.net.http request each time build
 * runs; HTTPRequestPool.execute calls build just before sending. Subclasses only choose the method
 * and whether a body and content type exist. Headers are read from the options at build time, not
 * at construction.
 */
package net.mimefen.http.request;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mimefen.http.HTTPOptions;

import org.apache.hc.core5.http.ContentType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request: method, address, the headers of its options and an optional body.
 */
public abstract class HTTPRequest {

    /**
     * Headers java.net.http sets itself and refuses to take from the caller.
     */
    private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

    /**
     * Longest wait for the response to a request once sent, as the MinIO storage's client allows a
     * call.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    private final String method;
    private final URI uri;
    private final HTTPOptions httpOptions;
    private final byte[] payload;
    private final ContentType contentType;

    /**
     * The options are kept by reference and the payload array is not copied, so changes made to
     * either before build show up in the built request.
     */
    protected HTTPRequest(@NotNull String method, @NotNull URI uri, @NotNull HTTPOptions httpOptions,
                          byte @Nullable [] payload, @Nullable ContentType contentType) {
        this.method = method;
        this.uri = uri;
        this.httpOptions = httpOptions;
        this.payload = payload;
        this.contentType = contentType;
    }

    @NotNull
    public URI getUri() {
        return uri;
    }

    /**
     * Builds the java.net.http request. The content type is sent only when the options carry no
     * Content-Type header, so a header set (and possibly signed) by the caller stays as it is.
     *
     * @return request to send
     */
    @NotNull
    public HttpRequest build() {
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT)
                .method(method, payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(payload));
        boolean hasContentType = false;
        for (Map.Entry<String, String> header : httpOptions.getHeaders().entrySet()) {
            // Lower-casing with the root locale makes both checks case-insensitive, e.g.
            // "Content-Length" or "HOST" is skipped.
            String name = header.getKey().toLowerCase(Locale.ROOT);
            if (RESTRICTED_HEADERS.contains(name)) {
                continue;
            }
            // Detects a caller-supplied Content-Type in any spelling. The header itself is still
            // sent with the caller's own name and value.
            hasContentType |= name.equals("content-type");
            builder.header(header.getKey(), header.getValue());
        }
        if (contentType != null && !hasContentType) {
            // ContentType.toString renders the type together with its parameters, such as a
            // charset.
            builder.header("Content-Type", contentType.toString());
        }
        return builder.build();
    }
}
