package net.mimefen.result;

import org.jetbrains.annotations.NotNull;
import org.slf4j.event.Level;

/**
 * Carries a failed Result; its message is the result's message.
 */
public class ResultException extends Exception {

    private final transient Result result;

    public ResultException(@NotNull Result result) {
        super(result.getMessage(), result.getException());
        this.result = result;
    }

    /**
     * The level says how the thrower would have it logged; nothing here logs, so it is not kept.
     */
    public ResultException(@NotNull Result result, @NotNull Level level) {
        this(result);
    }

    @NotNull
    public Result getResult() {
        return result;
    }
}
