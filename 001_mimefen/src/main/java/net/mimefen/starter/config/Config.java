package net.mimefen.starter.config;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Interface class for objects to persist configuration information.
 */
public interface Config<T> {

    /**
     * Get the saved configuration data.
     *
     * @return Returns the object.
     */
    @NotNull
    T getData();

    /**
     * Set a new configuration value and save the modified configuration file.
     *
     * @param data  Data object to store.
     * @param reset Reset the object.
     */
    void updateData(@NotNull final T data, final boolean reset) throws IOException;

    /**
     * Load the configuration file.
     *
     * @param filePath    File path to the configuration file.
     * @param defaultPath Default file path.
     * @return Returns TRUE on success.
     */
    boolean load(@NotNull final File filePath, @Nullable final File defaultPath) throws IOException;

    /**
     * Ignore configuration loading errors.
     *
     * @param ignore Ignore loading errors.
     */
    @TestOnly
    void setIgnoreErrors(final boolean ignore);

}
