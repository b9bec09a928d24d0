/*
 * Makes a temporary directory under the given base or the system temp folder; created entries go
 * untracked, so closing deletes the whole directory.
 */
package net.mimefen.directories;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.slf4j.helpers.MessageFormatter;

/**
 * Temporary folder
 */
public class TempDirectory extends AbstractDirectory {

    /**
     * Global counter
     */
    private static final AtomicInteger UNIQUE_DIR_ID = new AtomicInteger();

    public TempDirectory(@NotNull DirectoryEntry baseDirectory) {
        super(baseDirectory, null);

    }

    @Override
    @NotNull
    String getDirectoryPrefix() {
        // The base constructor calls this for each candidate location, so each fallback gets a
        // fresh counter value and timestamp.
        return MessageFormatter.format("temp-{}-{}", UNIQUE_DIR_ID.getAndIncrement(), System.currentTimeMillis()).getMessage();
    }

    @Override
    @NotNull
    String getFilePrefix() {
        return "temp";
    }

    @Override
    void createdFile(@NotNull File file) {
        //Not in use
    }
}
