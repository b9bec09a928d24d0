/*
 * Builds the JSON error body for a failed REST call: a message, a numeric code and an optional
 * Java stack trace. An instance is either filled field by field through the setters or derived in
 * one step from a Result. The Result's own message and code take priority, and its exception only
 * supplies a fallback message and the trace. Because of NON_NULL, a stack trace left null is
 * omitted from the serialized JSON.
 */
package net.mimefen.ws.rest.exception;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import net.mimefen.result.Result;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Schema(name = "Webservice_Exception", description = "Defines the error object that is returned in the response to a REST web service call when an error " +
        "has occurred.\n\n" +
        "* The error message will summarize why the execution of the selected operation has not been possible or failed " +
        "and will possibly contain further instructions.\n" +
        "* This does not necessarily indicate an error of the server and possibly rather indicates, that the intended operation " +
        "is not fit to be executed for the given document, using the given parameters. (e.g. accessing a password protected document " +
        "without required decryption material)\n" +
        "* Should the error message not be helpful, please refer to the user manual and search for the given error code there, for a more " +
        "detailed description.\n" +
        "* When contacting our support, please provide the hereby given error code, stacktrace and optimally the document and parameters, " +
        "that lead to this error object being returned.")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExceptionBean implements Serializable {
    private String errorMessage = "";
    private int errorCode = 0;
    /**
     * Stays null unless set through the setter or taken from a Result whose exception is not
     * hidden.
     */
    private String stackTrace;

    /**
     * A public no-argument constructor lets Jackson create the bean and then fill it through the
     * setters.
     */
    public ExceptionBean() {
    }

    public ExceptionBean(final @NotNull Result result) {
        this.errorMessage = result.getMessage();
        this.errorCode = result.getCode();
        if (result.getException() != null) {
            // The exception's message is used only when the Result's message is empty. For
            // example, a message of "" with an exception saying "File not found" gives "File not
            // found", and defaultString turns a null exception message into "".
            if (this.errorMessage.isEmpty()) {
                this.errorMessage = StringUtils.defaultString(result.getException().getMessage());
            }
            // When the Result asks to hide its exception, the trace stays null and is left out of
            // the JSON.
            if (!result.isHideException()) {
                this.stackTrace = ExceptionUtils.getStackTrace(result.getException());
            }
        }
    }

    @JsonProperty("errorMessage")
    @Schema(description = "The descriptive error message indicating why the operation failed or " +
            "cannot be executed. This may also contain further hints to solve the problem.", accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED, example = "Unable to read pdf file content")
    @NotNull
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * A null message is stored as an empty string.
     */
    public void setErrorMessage(final @Nullable String message) {
        this.errorMessage = message == null ? "" : message;
    }

    @JsonProperty("errorCode")
    @Schema(description = "The error code (use this error code to find further information in the user manual).",
            accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, example = "-7")
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    @JsonProperty("stackTrace")
    @Schema(description = "The Java stack trace relevant to the exception analysis.", accessMode = Schema.AccessMode.READ_ONLY,
            example = "... <Java stacktrace as string> ...")
    @Nullable
    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Passing null removes the field from the serialized output.
     */
    public void setStackTrace(final @Nullable String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
