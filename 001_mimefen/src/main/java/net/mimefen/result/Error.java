package net.mimefen.result;

import jakarta.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Error codes of the service. 0 is success, every error is negative. Each message holds a {}
 * slot for each parameter its callers add.
 */
public enum Error {
    NONE(0, "No error", Response.Status.OK),
    UNKNOWN_EXCEPTION(-1, "Unknown exception", Response.Status.INTERNAL_SERVER_ERROR),
    INTERNAL_ERROR(-2, "Internal error", Response.Status.INTERNAL_SERVER_ERROR),
    PARAMETER_VALUE_ERROR(-3, "Invalid parameter value", Response.Status.BAD_REQUEST),
    TEMPORARY_FOLDER_ERROR(-4, "Unable to create a working folder in the temporary folder '{}'",
            Response.Status.INTERNAL_SERVER_ERROR),
    ADMIN_CONFIG_VALIDATE_ERROR(-10, "Configuration is not valid: {}", Response.Status.BAD_REQUEST),
    ADMIN_INVALID_KEYSTORE_DATA(-11, "Invalid key store data", Response.Status.BAD_REQUEST),
    FILE_STORAGE_COPY_CONTENT_INTO_FILE(-20, "{}: Unable to copy the content of '{}' into a file",
            Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_CREATE_CONTENT_STREAM(-21, "{}: Unable to open a stream for the content of '{}'",
            Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_EMPTY_STORAGE_ID(-22, "{}: The storage id is empty", Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_FILE_NAME(-23, "{}: Invalid file '{}': {}", Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_GENERAL_ACCESS_ERROR(-24, "{}: File storage access error: {}", Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_PATH_ACCESS_ERROR(-25, "{}: Unable to access the path: {}", Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_REMOVE_CONTENT(-26, "{}: Unable to remove the content of '{}'", Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_RETRIEVE_CONTENT(-27, "{}: Unable to retrieve the content of '{}'", Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_STORE_CONTENT(-28, "{}: Unable to store the content of '{}'", Response.Status.INTERNAL_SERVER_ERROR),
    FILE_STORAGE_WRITE_CONTENT_INTO_STREAM(-29, "{}: Unable to write the content of '{}' into a stream",
            Response.Status.INTERNAL_SERVER_ERROR),
    PDF_CERTIFICATE_CERTIFICATE_FAILURE(-40, "Unable to read the certificate", Response.Status.BAD_REQUEST),
    PDF_CERTIFICATE_KEYPAIR_FAILURE(-41, "Unable to read the key pair", Response.Status.BAD_REQUEST),
    PDF_CERTIFICATE_KEYPAIR_MISSING(-42, "The key pair is missing", Response.Status.BAD_REQUEST),
    PDF_CERTIFICATE_PRIVATE_KEY_FAILURE(-43, "Unable to read the private key", Response.Status.BAD_REQUEST),
    PDF_CERTIFICATE_KEYSTORE_DECODE_ERROR(-44, "Unable to decode the key store", Response.Status.BAD_REQUEST),
    WEBSERVICE_DOCUMENT_IO_ERROR(-50, "Unable to read or write the document", Response.Status.INTERNAL_SERVER_ERROR),
    WEBSERVICE_HISTORY_ID_NOT_SUPPORTED(-51, "A history id is not supported here", Response.Status.BAD_REQUEST),
    WEBSERVICE_INVALID_DOCUMENT_ID(-52, "Invalid document id", Response.Status.NOT_FOUND),
    WEBSERVICE_INVALID_HISTORY_ID(-53, "Invalid history id", Response.Status.NOT_FOUND),
    WEBSERVICE_SESSION_EXPIRED(-54, "The session has expired", Response.Status.UNAUTHORIZED),
    WEBSERVICE_SESSION_ID_NOT_VALID(-55, "The session id is not valid", Response.Status.UNAUTHORIZED),
    WEBSERVICE_SESSION_TOKEN_NOT_FOUND(-56, "The session token was not found", Response.Status.UNAUTHORIZED),
    WEBSERVICE_SESSION_UNABLE_TO_CREATE(-57, "Unable to create a session", Response.Status.INTERNAL_SERVER_ERROR);

    private final int code;
    private final String message;
    private final Response.Status responseStatus;

    Error(int code, @NotNull String message, @NotNull Response.Status responseStatus) {
        this.code = code;
        this.message = message;
        this.responseStatus = responseStatus;
    }

    public int getCode() {
        return code;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @NotNull
    public Response.Status getResponseStatus() {
        return responseStatus;
    }

    /**
     * An unknown code gives UNKNOWN_EXCEPTION.
     */
    @NotNull
    public static Error getName(int code) {
        for (Error error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN_EXCEPTION;
    }
}
