/*
 * Gives a worker thread its own directory, named worker plus the thread id with a numeric suffix
 * when that name is taken, and records each entry created in it. Closing deletes the recorded
 * entries first, then the whole directory through the base class.
 */
package net.mimefen.directories;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Working directory for a MimeFen worker
 */
public class WorkerDirectory extends AbstractDirectory implements AutoCloseable {

    /**
     * Filled by createdFile, which the base class calls with each new path before any directory is
     * made for it.
     */
    private final List<File> tempFileList = new ArrayList<>();

    public static WorkerDirectory createInstance(@NotNull File file) {
        return new WorkerDirectory(new DirectoryEntry(file), 0);
    }

    public WorkerDirectory(@Nullable DirectoryEntry baseDirectory, int threadId) {
        super(baseDirectory, String.valueOf(threadId));
    }

    public void removeTempFiles() {
        try {
            for (File tempFile : tempFileList) {
                // Plain files are only named here, never created, so paths a caller never wrote to
                // are skipped.
                if (!tempFile.exists()) {
                    //Skip not existing
                    continue;
                }
                if (tempFile.isDirectory()) {
                    LOGGER.debug("Removing temporary directory '{}'", tempFile);
                    FileUtils.deleteDirectory(tempFile);
                } else {
                    LOGGER.debug("Removing temporary file '{}'", tempFile);
                    FileUtils.deleteQuietly(tempFile);
                }
            }
        } catch (IOException | SecurityException ignore) {//NOSONAR
        }
    }

    @Override
    public void close() {
        removeTempFiles();
        super.close();
    }

    @Override
    @NotNull
    String getDirectoryPrefix() {
        return "worker";
    }

    @Override
    @NotNull
    String getFilePrefix() {
        return "temp";
    }

    @Override
    void createdFile(@NotNull File file) {
        tempFileList.add(file);
    }
}
