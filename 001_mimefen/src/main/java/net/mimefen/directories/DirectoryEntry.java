package net.mimefen.directories;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import net.mimefen.result.Result;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.helpers.MessageFormatter;

public class DirectoryEntry {

    /**
     * Length of the single pause before one retry of a failed delete.
     */
    private static final int MAX_WAIT_MILLISECONDS = 250;

    /**
     * Directory file
     */
    private final File file;

    /**
     * Create a new instance
     *
     * @param directory directory
     */
    public DirectoryEntry(@Nullable File directory) {
        File file;
        try {
            if (directory == null) {
                // Null means the canonical current working directory.
                file = new File(".").getCanonicalFile();
            } else if (SystemUtils.IS_OS_LINUX) {
                String path = directory.getPath();
                // strip a Windows drive letter
                if (path.matches("^[a-zA-Z]:.*")) {//NOSONAR
                    path = path.substring(2);
                }
                path = path.replace('\\', '/');
                file = new File(path).getCanonicalFile();
            } else {
                file = directory.getCanonicalFile();
            }
        } catch (IOException ex) {
            // Falls back to the relative, non-canonical ".".
            file = new File(".");
        }
        this.file = file;
    }

    /**
     * Create a directory entry
     *
     * @param folder folder path
     * @return directory entry
     */
    @NotNull
    static DirectoryEntry create(@Nullable String folder) {
        // Null or empty both resolve to the current working directory.
        return new DirectoryEntry(folder == null || folder.isEmpty() ? null : new File(folder));
    }

    /**
     * Create a sub folder entry
     *
     * @param folder    folder path
     * @param subFolder directory name of the sub folder
     * @return directory entry
     */
    @NotNull
    static DirectoryEntry createSubFolder(@NotNull DirectoryEntry folder, @NotNull DirectoryName subFolder) {
        return new DirectoryEntry(new File(folder.getFile(), subFolder.getFolderName()));
    }

    /**
     * Create a sub folder entry
     *
     * @param folder    folder path
     * @param subFolder name of the sub folder
     * @return directory entry
     */
    @NotNull
    static DirectoryEntry createSubFolder(@NotNull DirectoryEntry folder, @Nullable String subFolder) {
        return new DirectoryEntry(new File(folder.getFile(), (subFolder == null ? "" : subFolder)));
    }

    @NotNull
    public File getFile() {
        return file;
    }

    /**
     * Delete a directory recursively
     *
     * @param dir the directory which shall be deleted
     * @return true if the directory has been removed
     */
    private boolean deleteDir(@NotNull File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // If the listing fails, delete() below is still tried and fails on a non-empty
            // directory.
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        boolean deleted = dir.delete();
        // A single retry after 250 ms. An interrupt gives up with false.
        if (!deleted) {
            try {
                TimeUnit.MILLISECONDS.sleep(MAX_WAIT_MILLISECONDS);
                deleted = dir.delete();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return deleted;
    }

    /**
     * Check access to directory
     *
     * @param directoryName directory name that tells whether the folder should be recreated
     * @return result of the check
     */
    Result validDirectory(@NotNull DirectoryName directoryName) {
        boolean recreate = directoryName.recreateFolder();
        // Folders flagged for recreation lose all content on every check.
        if (recreate && file.isDirectory()) {
            if (!deleteDir(file)) {
                return Result.build(net.mimefen.result.Error.INTERNAL_ERROR)
                        .replaceDefaultMessage(MessageFormatter.format(
                                "Unable to delete directory '{}'",
                                file
                        ).getMessage());
            }
        }
        if (file.isDirectory()) {
            return Result.SUCCESS;
        } else {
            if (recreate) {
                try {
                    FileUtils.forceMkdir(file);
                    return Result.SUCCESS;
                } catch (IOException ex) {
                    return Result.build(net.mimefen.result.Error.INTERNAL_ERROR)
                            .replaceDefaultMessage(MessageFormatter.format(
                                    "Directory '{}' does not exist. Unable to create the directory.",
                                    file
                            ).getMessage());
                }
            } else {
                // Folders not flagged for recreation must already exist; they are never created
                // here.
                return Result.build(net.mimefen.result.Error.INTERNAL_ERROR)
                        .replaceDefaultMessage(MessageFormatter.format(
                                "Directory '{}' does not exist",
                                file
                        ).getMessage());
            }
        }
    }

    public Collection<File> listFiles(@NotNull IOFileFilter fileFilter, @NotNull IOFileFilter directoryFilter) {
        return FileUtils.listFiles(file, fileFilter, directoryFilter);
    }
}
