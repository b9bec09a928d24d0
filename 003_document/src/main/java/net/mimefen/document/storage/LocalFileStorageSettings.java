/*
 * Adds one boolean flag to the inherited file storage settings, read and written through a plain
 * getter and setter pair.
 */
package net.mimefen.document.storage;

/**
 * Settings of the local file storage as provider-file-local.json holds them. The url is the
 * storage folder; without one, a new folder under the TEMP directory is used. A shared folder
 * must already exist and is kept at shutdown; any other folder is created and removed again.
 */
public class LocalFileStorageSettings extends FileStorageSettings {

    /**
     * False unless set, which selects a folder that is created and removed again.
     */
    private boolean sharedUsage = false;

    public boolean isSharedUsage() {
        return sharedUsage;
    }

    public void setSharedUsage(boolean sharedUsage) {
        this.sharedUsage = sharedUsage;
    }
}
