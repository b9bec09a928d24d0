/*
 * Builds the local document storage by pairing a new generator with the file storage it is given.
 * The no-argument LocalIdGenerator constructor selects UUID ids. The configuration argument is
 * never read, so both validate overloads accept any content. The provider reports the plain
 * format.
 */
package net.mimefen.document;

import net.mimefen.document.generator.LocalIdGenerator;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.provider.DocumentStorageProvider;
import net.mimefen.provider.FormatStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

public class LocalDocumentStorageProvider extends DocumentStorageProvider {

    /*
     * (non-Javadoc)
     * @see net.mimefen.provider.DocumentStorageProvider#create(net.mimefen.system.configuration.IConfiguration, net.mimefen.document.storage.FileStorage)
     */
    @NotNull
    @Override
    public LocalDocumentStorage create(@NotNull IConfiguration configuration, @NotNull FileStorage fileStorage) {
        // Any exception raised while constructing is wrapped in an unchecked exception, so callers
        // of create handle no checked failure; the original exception is kept as the cause.
        try {
            return new LocalDocumentStorage(new LocalIdGenerator(), fileStorage);
        } catch (Exception ex) {
             throw new RuntimeException("Unable to initialize the local document storage", ex);
        }
    }

    /**
     * Matches the provider name that LocalDocumentStorage reports.
     */
    public @NotNull String getName() {
        return "LOCAL";
    }

    @Override
    public @NotNull FormatStorageProvider getFormat() {
        return FormatStorageProvider.PLAIN;
    }

    @Override
    public @NotNull String getFileName() {
        // No file name, because this storage reads no configuration.
        return "";
    }

    /**
     * Returns SUCCESS for every input, because there is no configuration whose content could be
     * wrong.
     */
    @Override
    public Result validate(@NotNull String content) {
        return Result.SUCCESS;
    }

    /**
     * The configuration is ignored as well, so this overload also always succeeds.
     */
    public @NotNull Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
        return Result.SUCCESS;
    }

}
