/*
 * Finds file storage providers through the Java ServiceLoader, listing every registered one or
 * choosing one by name, and supplies a new no-op provider as the default.
 */
package net.mimefen.provider;

import java.nio.file.ProviderNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public final class FileStorageFactory {

    public static @NotNull List<StorageProvider> getProviders() {
        List<StorageProvider> services = new ArrayList<>();
        // A new loader per call means provider instances are created again on each listing.
        ServiceLoader<FileStorageProvider> loader = ServiceLoader.load(FileStorageProvider.class);
        loader.forEach(services::add);
        return services;
    }

    public static @NotNull FileStorageProvider getDefaultProvider() throws ProviderNotFoundException {
        return new NoOpFileStorageProvider();
    }

    public static @NotNull FileStorageProvider getProvider(String providerName) throws ProviderNotFoundException {
        ServiceLoader<FileStorageProvider> loader = ServiceLoader.load(FileStorageProvider.class);
        for (FileStorageProvider provider : loader) {
            // Names are compared exactly and case-sensitively, and the first match in loader order
            // is returned; a null name throws NullPointerException.
            if (providerName.equals(provider.getName())) {
                return provider;
            }
        }
        throw new ProviderNotFoundException("File storage provider " + providerName + " not found");
    }

}
