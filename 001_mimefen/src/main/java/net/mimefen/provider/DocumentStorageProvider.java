/*
 * Base type for document storage providers, each of which builds a DocumentStorage from a
 * configuration and an already created FileStorage.
 */
package net.mimefen.provider;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.mimefen.document.DocumentStorage;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

public abstract class DocumentStorageProvider extends AbstractStorageProvider {

    /**
     * Jackson builds the provider from its JSON name through the factory; any failure, including
     * an unknown or null name, yields the no-op provider instead of failing the read.
     */
    @JsonCreator
    static DocumentStorageProvider create(@JsonProperty("name") String name) {
        try {
            return DocumentStorageFactory.getProvider(name);
        } catch (Exception e) {
            return new NoOpDocumentStorageProvider();
        }
    }

    public abstract @NotNull DocumentStorage create(@NotNull IConfiguration configuration, @NotNull FileStorage fileStorage)
            throws RuntimeException;

}
