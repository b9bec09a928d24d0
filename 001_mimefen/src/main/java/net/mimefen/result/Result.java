package net.mimefen.result;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.helpers.MessageFormatter;

/**
 * Outcome of an operation: an error code, parameters for the {} slots of its message, added
 * messages and the causing exception.
 */
public class Result {

    public static final Result SUCCESS = new Result(Error.NONE, null);

    private final Error error;
    private final Throwable exception;
    private final List<Object> parameters = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private String defaultMessage;

    private Result(@NotNull Error error, @Nullable Throwable exception) {
        this.error = error;
        this.exception = exception;
        this.defaultMessage = error.getMessage();
    }

    @NotNull
    public static Result build(@NotNull Error error) {
        return new Result(error, null);
    }

    @NotNull
    public static Result build(@NotNull Error error, @Nullable Throwable exception) {
        return new Result(error, exception);
    }

    @NotNull
    public Result addParameter(@Nullable Object parameter) {
        parameters.add(parameter);
        return this;
    }

    /**
     * Adds one parameter built from an slf4j pattern.
     */
    @NotNull
    public Result addParameter(@NotNull String pattern, Object... arguments) {
        return addParameter(MessageFormatter.arrayFormat(pattern, arguments).getMessage());
    }

    @NotNull
    public Result addMessage(@Nullable String message) {
        if (message != null && !message.isEmpty()) {
            messages.add(message);
        }
        return this;
    }

    @NotNull
    public Result replaceDefaultMessage(@NotNull String message) {
        this.defaultMessage = message;
        return this;
    }

    public boolean isError() {
        return error != Error.NONE;
    }

    public boolean isSuccess() {
        return !isError();
    }

    public int getCode() {
        return error.getCode();
    }

    /**
     * The message with its parameters in the {} slots; parameters beyond the slots and the added
     * messages follow.
     */
    @NotNull
    public String getMessage() {
        StringBuilder builder = new StringBuilder(
                MessageFormatter.arrayFormat(defaultMessage, parameters.toArray()).getMessage());
        int slots = (defaultMessage.length() - defaultMessage.replace("{}", "").length()) / 2;
        for (int i = slots; i < parameters.size(); i++) {
            builder.append(i == slots ? ": " : ", ").append(parameters.get(i));
        }
        for (String message : messages) {
            builder.append(" - ").append(message);
        }
        return builder.toString();
    }

    @Nullable
    public Throwable getException() {
        return exception;
    }

    public boolean isHideException() {
        return false;
    }

    @NotNull
    public Response.Status getResponseStatus() {
        return error.getResponseStatus();
    }

    @Override
    public String toString() {
        return getCode() + ": " + getMessage();
    }
}
