/*
 * Adapts the mimeFen HTTP helper to the Azure SDK's HttpClient interface, so SDK calls run through
 * an HTTPRequestPool. send wraps the blocking doSend in a Mono. doSend builds per-request options
 * carrying the Azure request's headers, maps the method to a helper request, reads any body into
 * memory and executes the request on the pool. The helper's reply becomes a
 * BufferedAzureHttpResponse, which keeps status, headers and payload in memory and hands them back
 * as Reactor types. The pool is created once in the constructor and serves every request until
 * close.
 */
package net.mimefen.document.storage;

import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpHeader;
import com.azure.core.http.HttpHeaderName;
import com.azure.core.http.HttpHeaders;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;
import com.azure.core.util.BinaryData;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;

import net.mimefen.http.HTTPOptions;
import net.mimefen.http.HTTPRequestPool;
import net.mimefen.http.HTTPResponse;
import net.mimefen.http.request.HTTPDeleteRequest;
import net.mimefen.http.request.HTTPGetRequest;
import net.mimefen.http.request.HTTPHeadRequest;
import net.mimefen.http.request.HTTPPostRequest;
import net.mimefen.http.request.HTTPPutRequest;
import net.mimefen.result.ResultException;

import org.apache.hc.core5.http.ContentType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Helper class to adapt between Azure http client interface and mimeFen HTTP Helper.
 */
public class AzureHelperHttpClient implements HttpClient {

    /**
     * Template from which doSend derives the options instance for each call.
     */
    private final HTTPOptions baseHttpOptions;
    private final HTTPRequestPool httpRequestPool;

    public AzureHelperHttpClient(@NotNull HTTPOptions httpOptions) throws ResultException {
        this.baseHttpOptions = httpOptions;
        // A single pool, built from the same options, serves every send of this client.
        this.httpRequestPool = new HTTPRequestPool(httpOptions);
    }

    @Override
    public Mono<HttpResponse> send(HttpRequest request) {
        // Defer the synchronous request until subscription
        return Mono.defer(() -> Mono.fromCallable(() -> doSend(request)));
    }

    @SuppressWarnings({ "SwitchStatementWithTooFewBranches" })
    private HttpResponse doSend(HttpRequest azureHttpRequest) throws Exception {
        // Per-request options with headers copied from the Azure request
        var httpOptions = HTTPOptions.createInstance(baseHttpOptions);

        URI uri = azureHttpRequest.getUrl().toURI();
        copyHeaders(httpOptions, azureHttpRequest);

        // Only GET, DELETE, POST, PUT and HEAD are mapped. Any other method, such as PATCH,
        // reaches the default branch, and its exception surfaces as the Mono's error.
        HTTPResponse helperResponse = switch (azureHttpRequest.getHttpMethod().name()) {
            case "GET" -> httpRequestPool.execute(new HTTPGetRequest(uri, httpOptions));
            case "DELETE" -> httpRequestPool.execute(new HTTPDeleteRequest(uri, httpOptions));
            case "POST" -> {
                // The whole body is read into a byte array before sending. A request without a
                // body gives null, and then no content type is resolved either.
                byte[] body = readBody(azureHttpRequest);
                ContentType contentType = body == null ? null : resolveContentType(azureHttpRequest.getHeaders());
                yield httpRequestPool.execute(new HTTPPostRequest(uri, httpOptions, body, contentType));
            }
            case "PUT" -> {
                byte[] body = readBody(azureHttpRequest);
                ContentType contentType = body == null ? null : resolveContentType(azureHttpRequest.getHeaders());
                yield httpRequestPool.execute(new HTTPPutRequest(uri, httpOptions, body, contentType));
            }
            // HEAD is sent with null as its third argument, and no body is read from the Azure
            // request.
            case "HEAD" -> httpRequestPool.execute(new HTTPHeadRequest(uri, httpOptions, null));
            default -> throw new UnsupportedOperationException(
                    "HTTP method '" + azureHttpRequest.getHttpMethod() + "' + not supported");
        };

        return new BufferedAzureHttpResponse(azureHttpRequest, helperResponse);
    }

    private void copyHeaders(HTTPOptions options, HttpRequest azRequest) {
        HttpHeaders reqHeaders = azRequest.getHeaders();
        // With null headers, the options carry only what the base options already hold.
        if (reqHeaders == null) {
            return;
        }
        // Each header is passed through by its name and value, with nothing filtered or renamed.
        for (HttpHeader header : reqHeaders) {
            options.addHeader(header.getName(), header.getValue());
        }
    }

    private static byte @Nullable [] readBody(@Nullable HttpRequest request) {
        if (request == null) {
            return null;
        }

        // toBytes reads the whole BinaryData into memory, so the full upload is held here at once.
        BinaryData data = request.getBodyAsBinaryData();
        return data == null ? null : data.toBytes();
    }

    @NotNull
    private static ContentType resolveContentType(@Nullable HttpHeaders headers) {
        // Falls back to application/octet-stream when there are no headers, no Content-Type
        // header, or a value that parse rejects. A value such as "application/xml; charset=UTF-8"
        // keeps its type and charset.
        if (headers == null) {
            return ContentType.APPLICATION_OCTET_STREAM;
        }
        HttpHeader contentTypeHeader = headers.get(HttpHeaderName.CONTENT_TYPE);
        try {
            return contentTypeHeader != null ? ContentType.parse(contentTypeHeader.getValue()) :
                    ContentType.APPLICATION_OCTET_STREAM;
        } catch (Exception ignore) {
            return ContentType.APPLICATION_OCTET_STREAM;
        }
    }

    /**
     * Closes the pool that every send of this instance uses.
     */
    public void close() {
        httpRequestPool.close();
    }

    // ---- Response ----
    private static final class BufferedAzureHttpResponse extends HttpResponse {
        /**
         * All values are taken from the helper response when it is constructed, so the Azure side
         * reads from memory and no stream stays open.
         */
        private final int statusCode;
        private final HttpHeaders headers;
        private final byte[] bodyBytes;
        private final Charset charset;

        BufferedAzureHttpResponse(HttpRequest request, HTTPResponse helper) {
            super(request);
            this.statusCode = helper.getStatusCode();
            this.headers = toAzureHeaders(helper.getHeaders());
            this.bodyBytes = helper.getPayload();
            this.charset = helper.getCharset();
        }

        private static HttpHeaders toAzureHeaders(Map<String, String> map) {
            HttpHeaders azureHeaders = new HttpHeaders();
            // A null map gives an empty header set rather than null.
            if (map == null) {
                return azureHeaders;
            }
            for (var entry : map.entrySet()) {
                HttpHeaderName httpHeaderName = HttpHeaderName.fromString(entry.getKey());
                // Entries whose name gives no HttpHeaderName are dropped. set replaces any earlier
                // value stored under the same name.
                if (httpHeaderName != null) {
                    azureHeaders.set(httpHeaderName, entry.getValue());
                }
            }
            return azureHeaders;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getHeaderValue(String name) {
            // The lookup goes through HttpHeaderName, the same way the stored keys were built. A
            // name that gives no HttpHeaderName yields null.
            HttpHeaderName httpHeaderName = HttpHeaderName.fromString(name);
            if (httpHeaderName == null) {
                return null;
            }
            return headers.getValue(httpHeaderName);
        }

        @Override
        public HttpHeaders getHeaders() {
            return headers;
        }

        @Override
        public Flux<ByteBuffer> getBody() {
            // A null payload and a zero-length payload both come back as an empty Flux. Otherwise
            // the Flux holds one buffer that wraps the payload array without copying it.
            return bodyBytes == null || bodyBytes.length == 0 ? Flux.empty() :
                    Flux.just(ByteBuffer.wrap(bodyBytes));
        }

        @Override
        public Mono<byte[]> getBodyAsByteArray() {
            // Returns the stored array itself, or a new empty array when the helper gave no
            // payload.
            return Mono.just(bodyBytes == null ? new byte[0] : bodyBytes);
        }

        @Override
        public Mono<String> getBodyAsString() {
            // Decodes with the charset that the helper response reported.
            return Mono.just(bodyBytes == null ? "" : new String(bodyBytes, charset));
        }

        @Override
        public Mono<String> getBodyAsString(Charset cs) {
            // A null argument falls back to the helper response's charset.
            Charset use = cs != null ? cs : charset;
            return Mono.just(bodyBytes == null ? "" : new String(bodyBytes, use));
        }

        @Override
        public void close() { /* nothing to close */ }
    }
}
