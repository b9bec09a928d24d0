/*
 * Fixes the method to DELETE and passes a null body and content type, so build sends an empty
 * body.
 */
package net.mimefen.http.request;

import java.net.URI;

import net.mimefen.http.HTTPOptions;

import org.jetbrains.annotations.NotNull;

/**
 * DELETE request without a body.
 */
public class HTTPDeleteRequest extends HTTPRequest {

    public HTTPDeleteRequest(@NotNull URI uri, @NotNull HTTPOptions httpOptions) {
        super("DELETE", uri, httpOptions, null, null);
    }
}
