/*
 * Fixes the method to HEAD and never sends a body. A given content type only becomes a
 * Content-Type header, and only when the options carry none.
 */
package net.mimefen.http.request;

import java.net.URI;

import net.mimefen.http.HTTPOptions;

import org.apache.hc.core5.http.ContentType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HEAD request: headers only, no body either way.
 */
public class HTTPHeadRequest extends HTTPRequest {

    /**
     * @param uri         address
     * @param httpOptions headers
     * @param contentType content type to send, null for none
     */
    public HTTPHeadRequest(@NotNull URI uri, @NotNull HTTPOptions httpOptions, @Nullable ContentType contentType) {
        super("HEAD", uri, httpOptions, null, contentType);
    }
}
