package net.mimefen.system.environment;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the {@link Environment} fields of an instance, its class and superclasses, from JVM
 * system properties. A field whose property is absent or unreadable keeps its value.
 */
public final class EnvironmentReader {

    private final Object instance;
    private Logger logger = LoggerFactory.getLogger(EnvironmentReader.class);

    private EnvironmentReader(@NotNull Object instance) {
        this.instance = instance;
    }

    @NotNull
    public static EnvironmentReader forInstance(@NotNull Object instance) {
        return new EnvironmentReader(instance);
    }

    @NotNull
    public EnvironmentReader withLogger(@NotNull Logger logger) {
        this.logger = logger;
        return this;
    }

    /**
     * A superclass without its own {@link EnvironmentRoot} uses the prefix of the nearest
     * subclass that has one.
     */
    public void scan() {
        String prefix = "";
        for (Class<?> type = instance.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            EnvironmentRoot root = type.getAnnotation(EnvironmentRoot.class);
            if (root != null) {
                prefix = root.prefix();
            }
            for (Field field : type.getDeclaredFields()) {
                Environment environment = field.getAnnotation(Environment.class);
                if (environment != null) {
                    set(field, prefix.isEmpty() ? environment.name() : prefix + "." + environment.name());
                }
            }
        }
    }

    private void set(@NotNull Field field, @NotNull String property) {
        String value = System.getProperty(property);
        if (value == null) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(instance, convert(field.getType(), value.trim()));
            logger.debug("   Environment: {}={}", property, value);
        } catch (Exception ex) {
            logger.warn("Ignoring environment '{}={}': {}", property, value, ex.getMessage());
        }
    }

    @Nullable
    private static Object convert(@NotNull Class<?> type, @NotNull String value) {
        return type == int.class || type == Integer.class ? Integer.parseInt(value) : value;
    }
}
