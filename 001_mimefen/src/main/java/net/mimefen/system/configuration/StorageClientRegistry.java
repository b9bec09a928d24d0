package net.mimefen.system.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * One client instance per client class, shared by all storages of a configuration.
 */
public class StorageClientRegistry {

    private final Map<Class<?>, Object> clients = new ConcurrentHashMap<>();

    @NotNull
    public <T> T getOrAdd(@NotNull Class<T> clientClass, @NotNull Supplier<T> supplier) {
        return clientClass.cast(clients.computeIfAbsent(clientClass, key -> supplier.get()));
    }
}
