/*
 * Placeholder document storage provider named NOOP, returned as the default and whenever a lookup
 * by name fails. It has no settings file, reports the plain format and accepts any content, but it
 * cannot build a storage.
 */
package net.mimefen.provider;

import net.mimefen.document.DocumentStorage;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.result.Result;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

public class NoOpDocumentStorageProvider extends DocumentStorageProvider {

    @Override
    public @NotNull DocumentStorage create(@NotNull IConfiguration configuration, @NotNull FileStorage fileStorage)
            throws RuntimeException {
        // Creating a storage always fails, so choosing NOOP shows up only when the storage is
        // built, not when the provider is read from JSON.
        throw new RuntimeException("Unable to initialize the 'No Operation' document storage");
    }

    @Override
    public @NotNull String getName() {
        return "NOOP";
    }

    @Override
    public @NotNull FormatStorageProvider getFormat() {
        return FormatStorageProvider.PLAIN;
    }

    @Override
    public @NotNull String getFileName() {
        // The empty name makes the inherited writeFileContent do nothing, and readFileContent
        // resolves to the entry's folder itself rather than to a file.
        return "";
    }

    @Override
    public Result validate(@NotNull String content) {
        return Result.SUCCESS;
    }

}
