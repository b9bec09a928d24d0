package net.mimefen.directories;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.slf4j.helpers.MessageFormatter;

/**
 * Cache directory that is not bound to a thread and uses a custom file prefix.
 */
public class CacheDirectory extends AbstractDirectory {

    private final String prefix;

    public CacheDirectory(@NotNull DirectoryEntry baseDirectory, @NotNull String prefix) {
        // No suffix, so the directory is named only by getDirectoryPrefix.
        super(baseDirectory, null);
        this.prefix = prefix;
    }

    @Override
    @NotNull
    String getDirectoryPrefix() {
        // Gives "cache-" followed by the current epoch milliseconds.
        return MessageFormatter.format("cache-{}", System.currentTimeMillis()).getMessage();
    }

    @Override
    @NotNull
    String getFilePrefix() {
        return prefix;
    }

    /**
     * Files are not tracked; they go only when the whole directory is closed.
     */
    @Override
    void createdFile(@NotNull File file) {
        //Not in use
    }
}
