/*
 * Adds a nullable domain to the inherited file storage settings through a plain getter and setter
 * pair.
 */
package net.mimefen.document.storage;

import org.jetbrains.annotations.Nullable;

/**
 * Settings of the SMB file storage as provider-file-smb.json holds them: the url of the shared
 * folder (e.g. smb://host/share/folder/), the user's domain, name and password, and jcifs
 * properties in settings.
 */
public class SmbFileStorageSettings extends FileStorageSettings {

    /**
     * Stays null until set, and the setter accepts null as well.
     */
    private String domain;

    @Nullable
    public String getDomain() {
        return domain;
    }

    public void setDomain(@Nullable String domain) {
        this.domain = domain;
    }
}
