/*
 * Fixes the method to POST and hands body and content type to HTTPRequest unchanged. A null body
 * becomes an empty body, and the content type is added only if the options lack a Content-Type
 * header.
 */
package net.mimefen.http.request;

import java.net.URI;

import net.mimefen.http.HTTPOptions;

import org.apache.hc.core5.http.ContentType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * POST request with an optional body.
 */
public class HTTPPostRequest extends HTTPRequest {

    /**
     * @param uri         address
     * @param httpOptions headers
     * @param payload     body, null for none
     * @param contentType content type of the body, null for none
     */
    public HTTPPostRequest(@NotNull URI uri, @NotNull HTTPOptions httpOptions, byte @Nullable [] payload,
                           @Nullable ContentType contentType) {
        super("POST", uri, httpOptions, payload, contentType);
    }
}
