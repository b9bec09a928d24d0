/*
 * Registers the in-memory session storage under the name LOCAL; it reads no configuration file, so
 * its format, file name and validation are fixed.
 */
package net.mimefen.session.storage;

import net.mimefen.provider.FormatStorageProvider;
import net.mimefen.provider.SessionStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

public class LocalSessionStorageProvider extends SessionStorageProvider {
    @Override
    public @NotNull LocalSessionStorage create(@NotNull IConfiguration configuration) {
        try {
            // Each call builds a new, empty storage without reading the configuration, and any
            // failure during construction surfaces as an unchecked exception.
            return new LocalSessionStorage();
        } catch (Exception ex) {
            throw new RuntimeException("Unable to initialize the local session storage", ex);
        }
    }

    @Override
    public @NotNull String getName() {
        return "LOCAL";
    }

    @Override
    public @NotNull FormatStorageProvider getFormat() {
        return FormatStorageProvider.PLAIN;
    }

    @Override
    public @NotNull String getFileName() {
        return "";
    }

    @Override
    public Result validate(@NotNull String content) {
        // Any content passes, since this storage has no configuration file to check.
        return Result.SUCCESS;
    }
}
