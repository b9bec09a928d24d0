package net.mimefen.directories;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.server.ServerType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the MimeFen directories and provide functions for
 * working directories.
 */
public class Directories {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Directories.class);

    /**
     * Global counter
     */
    private static final AtomicInteger UNIQUE_DIR_ID = new AtomicInteger();

    /**
     * Singleton instance
     */
    private static volatile Directories directories;

    /**
     * List of all created working directories
     */
    private final List<DirectoryEntry> workingDirList = new ArrayList<>();

    /**
     * All server directories by name
     */
    private final Map<DirectoryName, DirectoryEntry> serverDirMap = new HashMap<>();

    /**
     * Stores the error message during a validation check
     */
    private String errorMessage = "";

    /**
     * Create a non singleton instance that uses the given folder as server and data folder.
     *
     * @param folder the base folder of MimeFen
     * @return non singleton instance
     */
    @TestOnly
    public static Directories defaultInstance(@Nullable File folder) {
        // The same folder serves as both the server root and the data root.
        return new Directories(folder, folder);
    }

    /**
     * Custom instance
     *
     * @param serverFolder folder of the server content (e.g. binaries, logs, ...)
     * @param dataFolder   folder of the data content (configuration, user data, ...)
     */
    public Directories(@Nullable File serverFolder, @Nullable File dataFolder) {
        initDirectories(serverFolder, dataFolder);
    }

    /**
     * Get the Directories instance (system properties will be read)
     *
     * @return Directories instance
     */
    @NotNull
    public static Directories getInstance() {
        // Double-checked locking. The volatile field makes the fully built instance visible to
        // other threads.
        if (directories == null) {
            synchronized (Directories.class) {
                if (directories == null) {
                    directories = new Directories(null, null);
                }
            }
        }
        return directories;
    }

    /**
     * Get the MimeFen directory or null if it is not defined
     *
     * @param directoryName name of the directory
     * @return directory or null
     */
    @NotNull
    public DirectoryEntry getDirectory(@NotNull DirectoryName directoryName) {
        // initDirectories puts every enum constant, and updatePath only replaces entries, so this
        // is non-null for any constant.
        return serverDirMap.get(directoryName);
    }

    /**
     * Get the file of the MimeFen directory
     *
     * @param directoryName name of the directory
     * @return directory file
     */
    @NotNull
    public File getDirectoryFile(@NotNull DirectoryName directoryName) {
        return getDirectory(directoryName).getFile();
    }

    /**
     * Initialize the directories
     *
     * @param serverFolder folder of the server content (e.g. binaries, logs, ...)
     * @param dataFolder   folder of the data content (configuration, user data, ...)
     */
    private void initDirectories(@Nullable File serverFolder, @Nullable File dataFolder) {
        LOGGER.debug("Initializing base folder structure");
        String userDir = System.getProperty("user.dir");
        LOGGER.debug("   Environment: {}={}", "user.dir", userDir);

        // An explicit folder wins. Otherwise the system property is used, then the working
        // directory.
        DirectoryEntry serverDirectoryEntry = serverFolder == null ?
                getDirectoryFromEnvVar("mimefen.folder.server", DirectoryEntry.create(userDir)) :
                DirectoryEntry.create(serverFolder.getAbsolutePath());

        DirectoryEntry dataDirectoryEntry = dataFolder == null ?
                getDirectoryFromEnvVar("mimefen.folder.data", DirectoryEntry.create(userDir)) :
                DirectoryEntry.create(dataFolder.getAbsolutePath());

        LOGGER.debug("   Base server folder: {}", serverDirectoryEntry.getFile());
        LOGGER.debug("   Base data folder: {}", dataDirectoryEntry.getFile());

        // CONFIG and CLUSTER share "conf" and so map to the same path.
        for (DirectoryName directoryName : DirectoryName.values()) {
            //Don't really create a sub folder, if there is no folder name
            if (StringUtils.isEmpty(directoryName.getFolderName())) {
                // An empty folder name (BASE, DATA) maps to the root entry itself.
                DirectoryEntry directoryEntry = directoryName.isDataFolder() ? dataDirectoryEntry : serverDirectoryEntry;
                serverDirMap.put(directoryName, directoryEntry);
                LOGGER.debug("   Directory: {}={}", directoryName, directoryEntry.getFile());
            } else {
                DirectoryEntry directoryEntry = DirectoryEntry.createSubFolder(
                        directoryName.isDataFolder() ? dataDirectoryEntry : serverDirectoryEntry,
                        directoryName
                );
                serverDirMap.put(directoryName, directoryEntry);
                LOGGER.debug("   Directory: {}={}", directoryName, directoryEntry.getFile());
            }
        }
    }

    /**
     * Get the directory from a system property or default
     *
     * @param environmentVariable    property name
     * @param defaultDirectoryEntry  default value if the property can not be applied
     * @return the directory from the system property or default
     */
    @NotNull
    private DirectoryEntry getDirectoryFromEnvVar(@NotNull String environmentVariable, @NotNull DirectoryEntry defaultDirectoryEntry) {
        // This reads a JVM system property. The value must exist and be readable, but it is not
        // checked to be a directory.
        String environmentValue = System.getProperty(environmentVariable);
        LOGGER.debug("   Environment: {}={}", environmentVariable, environmentValue);
        if (environmentValue == null || environmentValue.isEmpty()) {
            LOGGER.warn("Using default folder '{}', because environment variable '{}' is not set",
                    defaultDirectoryEntry.getFile(), environmentVariable);
            return defaultDirectoryEntry;
        } else {
            File file = new File(environmentValue);
            if (file.exists() && file.canRead()) {
                return DirectoryEntry.create(environmentValue);
            } else {
                LOGGER.warn("Using default folder '{}', because folder '{}' from environment variable '{}' is not usable",
                        defaultDirectoryEntry.getFile(), file, environmentVariable);
                return defaultDirectoryEntry;
            }
        }
    }

    public boolean checkDirectories() {
        for (Map.Entry<DirectoryName, DirectoryEntry> entry : serverDirMap.entrySet()) {
            // Stops at the first failure. HashMap order is unspecified, so which message is kept
            // can vary. Folders flagged for recreation (TEMP) are wiped by this check.
            Result result = entry.getValue().validDirectory(entry.getKey());
            if (result.isError()) {
                this.errorMessage = result.getMessage();
                return false;
            }
        }
        return true;
    }

    /**
     * Delete a directory recursively
     *
     * @param dir the directory which shall be deleted
     * @return true if the directory has been removed
     */
    private boolean deleteDir(File dir) {
        // Stops at the first child that cannot be deleted, leaving the rest in place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            //An I/O error occurred, definitely not a fatal error
            if (children == null) {
                // An unlistable directory counts as removed even though it stays on disk.
                return true;
            }
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Delete all working directories, if they are available
     */
    public void removeAllWorkingDirs() {
        // Entries stay in the list and delete failures are ignored, so calling this again simply
        // retries.
        for (DirectoryEntry dir : workingDirList) {
            removeWorkingDir(dir);
        }
    }

    /**
     * Delete a working directory from disk
     *
     * @param directoryEntry working directory
     */
    private void removeWorkingDir(@NotNull DirectoryEntry directoryEntry) {
        if (directoryEntry.getFile().isDirectory()) {
            deleteDir(directoryEntry.getFile());
        }
    }

    /**
     * Create a new working directory for the given server type
     *
     * @param serverType server type whose name prefixes the folder name
     * @return new temp directory inside the global temporary directory
     * @throws ResultException if the directory cannot be created
     */
    @NotNull
    public DirectoryEntry makeWorkingDir(@NotNull ServerType serverType) throws ResultException {
        DirectoryEntry directoryEntry = getDirectory(DirectoryName.TEMP);

        if (!directoryEntry.getFile().isDirectory()) {
            throw new ResultException(Result.build(net.mimefen.result.Error.TEMPORARY_FOLDER_ERROR).
                    addParameter(directoryEntry.getFile().getAbsolutePath()));
        }
        // Example: server type name "Converter", counter 0 and millis 1000 give
        // "converter-0-1000". The static counter keeps names apart within the same millisecond.
        String subFolder = String.format(serverType.getName().toLowerCase() + "-%d-%d", UNIQUE_DIR_ID.getAndIncrement(), System.currentTimeMillis());
        DirectoryEntry newDirectoryEntry = DirectoryEntry.createSubFolder(directoryEntry, subFolder);
        // Fails if the folder already exists. The error reports the TEMP path, not the subfolder.
        if (!newDirectoryEntry.getFile().mkdirs()) {
            throw new ResultException(Result.build(net.mimefen.result.Error.TEMPORARY_FOLDER_ERROR).
                    addParameter(directoryEntry.getFile().getAbsolutePath()));
        }
        workingDirList.add(newDirectoryEntry);
        return newDirectoryEntry;
    }

    /**
     * Moves the given directory into the temporary folder and creates it there
     *
     * @param directoryName the directory to relocate
     */
    public void updatePath(DirectoryName directoryName) {
        DirectoryEntry directoryEntry = serverDirMap.get(DirectoryName.TEMP);
        // Example: LOGS becomes "<temp>/logs". For BASE or DATA the empty folder name resolves to
        // the TEMP folder itself.
        DirectoryEntry directoryEntryNew = new DirectoryEntry(new File(directoryEntry.getFile(), directoryName.getFolderName()));
        try {
            // The map changes only after the folder exists. On failure the old entry is kept
            // silently.
            FileUtils.forceMkdir(directoryEntryNew.getFile());
            serverDirMap.put(directoryName, directoryEntryNew);
        } catch (Exception ignore) {//NOSONAR
        }
    }

    /**
     * Return the error message from checkDirectories
     *
     * @return error message
     */
    public String getErrorMessage() {
        // Empty until checkDirectories has failed.
        return errorMessage == null ? "" : errorMessage;
    }

    /**
     * Write all files from the given directory that match the given criteria to a zip stream
     *
     * @param directoryName                 directory from which the files are taken
     * @param fileFilter                    which files to take
     * @param zipOutputStream               zip output stream to write to
     * @throws IOException on error
     */
    public void getDirectoryAsZip(@NotNull DirectoryName directoryName, @NotNull IOFileFilter fileFilter, @NotNull ZipOutputStream zipOutputStream) throws IOException {
        DirectoryEntry directoryEntry = serverDirMap.get(directoryName);
        String dir = directoryEntry.getFile().getAbsolutePath();
        // The +1 skips the separator after the root. Example: root "/data/logs" (10 characters)
        // gives 11, so "/data/logs/a/b.log" becomes "a/b.log".
        int dirLength = dir.length() + 1;

        // Recurses into every subdirectory; only files are filtered.
        Collection<File> files = directoryEntry.listFiles(fileFilter, TrueFileFilter.INSTANCE);

        for (File file : files) {
            String fileName = file.getAbsolutePath().substring(dirLength);
            ZipEntry zipEntry = null;
            try {
                zipEntry = new ZipEntry(fileName);
                zipOutputStream.putNextEntry(zipEntry);
                FileUtils.copyFile(file, zipOutputStream);
            } finally {
                // Once the entry exists it is closed even if putNextEntry or the copy throws.
                if (zipEntry != null) {
                    zipOutputStream.closeEntry();
                }
            }
        }
    }
}
