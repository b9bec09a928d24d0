/*
 * Turns an HTTPRequest into a java.net.http call and returns the fully buffered status, headers
 * and body as an HTTPResponse. One HttpClient is built per pool and shared by all execute calls;
 * it runs on a cached pool of daemon threads, which close ends. Redirects are never followed, so
 * 3xx statuses reach the caller like any other status.
 */
package net.mimefen.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.mimefen.http.request.HTTPRequest;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.apache.hc.core5.http.ContentType;
import org.jetbrains.annotations.NotNull;

/**
 * Sends requests over one pool of connections (a java.net.http client) and reads each response
 * into memory.
 */
public class HTTPRequestPool implements AutoCloseable {

    /**
     * Longest wait for a connection, as the MinIO storage's client allows.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    private final ExecutorService executor;
    private final HttpClient httpClient;

    /**
     * @param httpOptions options of the pool
     * @throws ResultException the pool cannot be created
     */
    public HTTPRequestPool(@NotNull HTTPOptions httpOptions) throws ResultException {
        try {
            // Daemon threads do not keep the JVM alive. The cached pool creates threads as the
            // client needs them and reuses idle ones.
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "mimefen-http");
                thread.setDaemon(true);
                return thread;
            });
            // HTTP/1.1 only: a plain http connection is not asked to upgrade to HTTP/2.
            httpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .connectTimeout(CONNECT_TIMEOUT)
                    .executor(executor)
                    .build();
        } catch (RuntimeException ex) {
            // Any runtime failure of the builders is reported as an INTERNAL_ERROR result instead
            // of escaping unchecked.
            throw new ResultException(Result.build(Error.INTERNAL_ERROR, ex).addMessage("Unable to create the HTTP request pool"));
        }
    }

    /**
     * Sends a request and reads the whole response. Error statuses are returned, not thrown.
     *
     * @param request request
     * @return response
     * @throws IOException the request cannot be sent or the response cannot be read
     */
    @NotNull
    public HTTPResponse execute(@NotNull HTTPRequest request) throws IOException {
        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, then reports the interruption as an IOException so
            // callers handle a single checked type.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Request to '" + request.getUri() + "' interrupted");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        // Several values of one name become one string, e.g. values "a" and "b" give "a, b". The
        // copy is a plain LinkedHashMap, so later lookups must use the exact name spelling the
        // response carried.
        response.headers().map().forEach((name, values) -> headers.put(name, String.join(", ", values)));
        // Without a Content-Type header the charset falls back to UTF-8.
        Charset charset = response.headers().firstValue("Content-Type").map(HTTPRequestPool::parseCharset)
                .orElse(StandardCharsets.UTF_8);
        byte[] payload = response.body();
        // A missing body is replaced by an empty array, so HTTPResponse never holds null.
        return new HTTPResponse(response.statusCode(), headers, payload == null ? new byte[0] : payload, charset);
    }

    /**
     * Reads the charset parameter: "text/plain; charset=ISO-8859-1" gives ISO-8859-1, while
     * "application/json" or a value that fails to parse gives UTF-8.
     */
    @NotNull
    private static Charset parseCharset(@NotNull String contentType) {
        try {
            Charset charset = ContentType.parse(contentType).getCharset();
            return charset != null ? charset : StandardCharsets.UTF_8;
        } catch (RuntimeException ex) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Ends the threads of the pool. The java.net.http client of Java 17 has no close of its own;
     * its connections end when it is no longer referenced.
     */
    @Override
    public void close() {
        // shutdownNow also interrupts threads still working on a request.
        executor.shutdownNow();
    }
}
