/*
 * Collects the header name/value pairs that each request built from these options sends. Requests
 * read them through getHeaders only when they are built, so headers added later reach every
 * request built afterwards. The copy factory gives a caller its own map to extend without touching
 * shared options.
 */
package net.mimefen.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Options of HTTP requests: the headers sent with each request made with these options.
 */
public class HTTPOptions {

    /**
     * LinkedHashMap keeps the order in which names were first added, and put on an existing name
     * keeps its old position. Names are matched case-sensitively, so "Host" and "host" are two
     * entries.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    private HTTPOptions() {
    }

    /**
     * @return new options without headers
     */
    @NotNull
    public static HTTPOptions createInstance() {
        return new HTTPOptions();
    }

    /**
     * @param httpOptions options to copy
     * @return new options with the headers of the given options; later changes of either do not
     * reach the other
     */
    @NotNull
    public static HTTPOptions createInstance(@NotNull HTTPOptions httpOptions) {
        HTTPOptions copy = new HTTPOptions();
        copy.headers.putAll(httpOptions.headers);
        return copy;
    }

    /**
     * Adds a header; a header of the same name is replaced.
     *
     * @param name  header name
     * @param value header value
     * @return these options
     */
    @NotNull
    public HTTPOptions addHeader(@NotNull String name, @NotNull String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * @return the headers, in the order they were added
     */
    @NotNull
    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }
}
