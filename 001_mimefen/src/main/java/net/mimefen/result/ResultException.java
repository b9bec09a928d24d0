package net.mimefen.result;

import org.jetbrains.annotations.NotNull;
import org.slf4j.event.Level;

/**
 * Carries a failed Result; its message is the result's message.
 */
public class ResultException extends Exception {

    private final transient Result result;
    private final Level level;

    public ResultException(@NotNull Result result) {
        this(result, Level.ERROR);
    }

    public ResultException(@NotNull Result result, @NotNull Level level) {
        super(result.getMessage(), result.getException());
        this.result = result;
        this.level = level;
    }

    @NotNull
    public Result getResult() {
        return result;
    }

    @NotNull
    public Level getLevel() {
        return level;
    }
}
