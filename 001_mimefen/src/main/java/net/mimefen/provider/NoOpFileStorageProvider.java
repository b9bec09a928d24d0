/*
 * Placeholder file storage provider named NOOP, used as the default and as the fallback when a
 * lookup by name fails. It keeps no settings file, reports the plain format and passes any
 * content, but it cannot create a storage.
 */
package net.mimefen.provider;

import net.mimefen.document.storage.FileStorage;
import net.mimefen.result.Result;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

public class NoOpFileStorageProvider extends FileStorageProvider {

    @Override
    public @NotNull FileStorage create(@NotNull IConfiguration configuration)
            throws RuntimeException {
        // Always fails, so a NOOP choice surfaces only when the file storage is actually built.
        throw new RuntimeException("Unable to initialize the 'No Operation' file storage");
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
        // An empty name keeps the inherited writeFileContent from writing anything.
        return "";
    }

    @Override
    public Result validate(@NotNull String content) {
        return Result.SUCCESS;
    }

}
