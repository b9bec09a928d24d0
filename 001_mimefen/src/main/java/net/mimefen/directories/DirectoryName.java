package net.mimefen.directories;

import org.jetbrains.annotations.NotNull;

/**
 * All directories which are provided by MimeFen for a shared access.
 */
public enum DirectoryName {
    /**
     * Shared temporary directory
     */
    TEMP("temp", true, true),

    /**
     * Base server directory
     */
    BASE("", false, false),

    /**
     * Base user data directory
     */
    DATA("", true, false),

    /**
     * Configuration
     */
    CONFIG("conf", true, false),

    /**
     * Cluster configuration
     */
    CLUSTER("conf", true, false),

    /**
     * Keystore
     */
    KEYSTORE("keystore", true, false),

    /**
     * Static server resources
     */
    RESOURCES("resources", false, false),

    /**
     * Templates
     */
    TEMPLATES("templates", false, false),

    /**
     * Logging folders
     */
    LOGS("logs", true, false),

    /**
     * Webservice folder
     */
    WEBSERVICE("webservice", false, false),

    /**
     * Shared libraries folder
     */
    LIB("lib", false, false),

    /**
     * pdftools location
     */
    PDFTOOLS("pdftools", false, false),

    /**
     * OutsideIn location
     */
    OUTSIDEIN("outsidein", false, false),

    /**
     * Tesseract location
     */
    TESSERACT("tesseract", false, false),

    /**
     * Chromium location
     */
    CHROMIUM("chromium", false, false),

    /**
     * ImageMagick location
     */
    IMAGEMAGICK("imagemagick", false, false);

    /**
     * Directory name
     */
    private final String folderName;

    /**
     * Folder in user data folder
     */
    private final boolean isDataFolder;

    /**
     * Folder should be recreated
     */
    private final boolean recreate;

    /**
     * folderName is relative to the chosen root, and empty means the root itself. isDataFolder
     * chooses the data root over the server root. recreate makes validDirectory delete and rebuild
     * the folder.
     */
    DirectoryName(@NotNull String folderName, boolean isDataFolder, boolean recreate) {
        this.folderName = folderName;
        this.isDataFolder = isDataFolder;
        this.recreate = recreate;
    }

    public String getFolderName() {
        return folderName;
    }

    public boolean isDataFolder() {
        return isDataFolder;
    }

    public boolean recreateFolder() {
        return recreate;
    }
}
