/*
 * Gives storage providers one shared way to read and write their settings file, named by
 * getFileName, inside the folder of a directory entry, always as UTF-8 text.
 */
package net.mimefen.provider;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.mimefen.directories.DirectoryEntry;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractStorageProvider implements StorageProvider {

    @Override
    @JsonIgnore
    public @NotNull String readFileContent(@NotNull DirectoryEntry directoryEntry) {
        File file = new File(directoryEntry.getFile(), getFileName());
        // A missing file and a failed read both return an empty string, so callers see the same
        // result as for an empty file.
        if (!file.exists()) {
            return "";
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "";
        }
    }

    @Override
    public void writeFileContent(@NotNull DirectoryEntry directoryEntry, @NotNull String content) throws IOException {
        // An empty file name means the provider keeps no settings file, so nothing is written and
        // no exception is thrown.
        if (getFileName().isEmpty()) {
            return;
        }
        File file = new File(directoryEntry.getFile(), getFileName());
        // A directory already at that path is left alone rather than overwritten.
        if (file.isDirectory()) {
            return;
        }
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }

}
