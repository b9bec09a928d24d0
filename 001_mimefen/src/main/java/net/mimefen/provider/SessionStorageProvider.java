/*
 * Base type for session storage providers, each of which builds a SessionStorage from a
 * configuration.
 */
package net.mimefen.provider;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.mimefen.session.storage.SessionStorage;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

public abstract class SessionStorageProvider extends AbstractStorageProvider {

    /**
     * Jackson resolves the provider by name; any failure, including a missing name, yields the
     * no-op provider instead of failing the read.
     */
    @JsonCreator
    static SessionStorageProvider create(@JsonProperty("name") String name) {
        try {
            return SessionStorageFactory.getProvider(name);
        } catch (Exception e) {
            return new NoOpSessionStorageProvider();
        }
    }

    public abstract @NotNull SessionStorage create(@NotNull IConfiguration configuration) throws RuntimeException;

}
