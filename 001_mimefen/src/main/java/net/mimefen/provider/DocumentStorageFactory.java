/*
 * Finds document storage providers through the Java ServiceLoader, either listing every registered
 * one or picking one by name, and returns a fresh no-op provider as the default.
 */
package net.mimefen.provider;

import java.nio.file.ProviderNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public final class DocumentStorageFactory {

    public static @NotNull List<StorageProvider> getProviders() {
        List<StorageProvider> services = new ArrayList<>();
        // Each call builds a new loader, so provider instances are created again on each call and
        // are not shared between calls.
        ServiceLoader<DocumentStorageProvider> loader = ServiceLoader.load(DocumentStorageProvider.class);
        loader.forEach(services::add);
        return services;
    }

    public static @NotNull DocumentStorageProvider getDefaultProvider() {
        return new NoOpDocumentStorageProvider();
    }

    public static @NotNull DocumentStorageProvider getProvider(String providerName) throws ProviderNotFoundException {
        ServiceLoader<DocumentStorageProvider> loader = ServiceLoader.load(DocumentStorageProvider.class);
        for (DocumentStorageProvider provider : loader) {
            // The first match in loader order wins; a null name throws NullPointerException here
            // rather than ProviderNotFoundException.
            if (providerName.equals(provider.getName())) {
                return provider;
            }
        }
        throw new ProviderNotFoundException("Document storage provider " + providerName + " not found");
    }

}
