/*
 * Serves both as the runtime exception that REST code throws and, through @Provider, as the JAX-RS
 * mapper that turns it into an HTTP response. A Result supplies the status and an ExceptionBean
 * body. The no-argument form has no bean and uses 400 Bad Request. Every mapped response gets the
 * cache-related headers from RestHelper.
 */
package net.mimefen.ws.rest.exception;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import net.mimefen.result.Result;
import net.mimefen.ws.rest.RestHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Provider
public class WebserviceException extends RuntimeException implements ExceptionMapper<WebserviceException> {
    /**
     * Stays null for instances made with the no-argument constructor, so their responses carry no
     * entity.
     */
    private ExceptionBean exceptionBean = null;
    private final Response.Status responseStatus;

    public WebserviceException() {
        super();
        this.responseStatus = Response.Status.BAD_REQUEST;
    }

    public WebserviceException(final @NotNull Result result) {
        this(result, result.getResponseStatus());
    }

    /**
     * Keeping this private means the status always comes from the Result.
     */
    private WebserviceException(final @NotNull Result result, final @NotNull Response.Status responseStatus) {
        exceptionBean = new ExceptionBean(result);
        this.responseStatus = responseStatus;
    }

    @NotNull
    private Response modifyResponse(final @NotNull Response.ResponseBuilder responseBuilder) {
        return responseBuilder
                .cacheControl(RestHelper.getCacheControl(false))
                .header(HttpHeaders.EXPIRES, RestHelper.getHttpHeaderDate(-1000))
                .header(HttpHeaders.LAST_MODIFIED, RestHelper.getHttpHeaderDate(0))
                .build();

    }

    @Nullable
    public ExceptionBean getExceptionBean() {
        return exceptionBean;
    }

    @NotNull
    @Override
    public Response toResponse(final @NotNull WebserviceException exception) {
        // Status and bean are read from the argument, not from this, because the mapper instance
        // need not be the thrown one.
        final Response.ResponseBuilder responseBuilder = Response.status(exception.responseStatus);
        // Without a bean, the response has a status and headers only, and no JSON content type.
        if (exception.getExceptionBean() != null) {
            responseBuilder
                    .entity(exception.getExceptionBean())
                    .type(MediaType.APPLICATION_JSON_TYPE);
        }
        return modifyResponse(responseBuilder);
    }
}
