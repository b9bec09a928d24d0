/*
 * Fixes the method to GET. The null body and content type make build send no body and no default
 * Content-Type.
 */
package net.mimefen.http.request;

import java.net.URI;

import net.mimefen.http.HTTPOptions;

import org.jetbrains.annotations.NotNull;

/**
 * GET request without a body.
 */
public class HTTPGetRequest extends HTTPRequest {

    public HTTPGetRequest(@NotNull URI uri, @NotNull HTTPOptions httpOptions) {
        super("GET", uri, httpOptions, null, null);
    }
}
