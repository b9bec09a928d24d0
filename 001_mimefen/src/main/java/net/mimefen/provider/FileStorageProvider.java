/*
 * Base type for file storage providers that turns settings text into FileStorageSettings on top of
 * the shared file handling. Which settings file and format apply comes from the optional
 * ConfigFile returned by getConfigFile, which is null here. getFileName and getFormat both follow
 * from it, and validate parses content with a mapper that the ConfigFile creates. Subclasses
 * supply create, which builds the FileStorage from a configuration.
 */
package net.mimefen.provider;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.mimefen.directories.DirectoryEntry;
import net.mimefen.document.storage.FileStorage;
import net.mimefen.document.storage.FileStorageSettings;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.system.configuration.IConfiguration;
import net.mimefen.utils.json.JsonHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FileStorageProvider extends AbstractStorageProvider {

    /**
     * Jackson resolves the provider by name through the factory; any lookup failure yields the
     * no-op provider, so an unknown name does not fail the read.
     */
    @JsonCreator
    static FileStorageProvider create(@JsonProperty("name") String name) {
        try {
            return FileStorageFactory.getProvider(name);
        } catch (Exception e) {
            return new NoOpFileStorageProvider();
        }
    }

    protected FileStorageSettings buildFileStorageSettings(@NotNull String configurationContent,
                                                @Nullable ObjectMapper objectMapper)
            throws ResultException {
        try {
            // Empty text gives default settings; otherwise the given mapper parses it, and
            // JsonHelper parses it when the mapper is null.
            return StringUtils.isEmpty(configurationContent) ? new FileStorageSettings() :
                    objectMapper != null ?
                            objectMapper.readValue(configurationContent, FileStorageSettings.class) :
                            JsonHelper.fromJson(configurationContent, FileStorageSettings.class, false);
        } catch (JsonProcessingException ex) {
            Result result = Result.build(net.mimefen.result.Error.PARAMETER_VALUE_ERROR, ex);
            result.addMessage(ex.getOriginalMessage());
            throw new ResultException(result);
        }
    }

    protected FileStorageSettings buildFileStorageSettings(@NotNull DirectoryEntry directoryEntry,
                                                @Nullable ObjectMapper objectMapper) {
        // readFileContent returns an empty string when the file is missing or unreadable, so both
        // cases give default settings here.
        String configurationContent = readFileContent(directoryEntry);
        FileStorageSettings fileStorageSettings = new FileStorageSettings();
        if (StringUtils.isNotEmpty(configurationContent)) {
            try {
                if (objectMapper == null) {
                    fileStorageSettings = JsonHelper.fromJson(configurationContent, FileStorageSettings.class, false);
                } else {
                    fileStorageSettings = objectMapper.readValue(configurationContent, FileStorageSettings.class);
                }
            } catch (Exception ex) {
                throw new RuntimeException("Unable to read the configuration file '" +
                        directoryEntry.getFile().getAbsolutePath() + "' for the file storage", ex);
            }
        }
        return fileStorageSettings;
    }

    /**
     * The provider file this storage reads its settings from, or null when it has none.
     */
    @JsonIgnore
    public @Nullable ConfigFile getConfigFile() {
        return null;
    }

    @Override
    public @NotNull String getFileName() {
        // With no ConfigFile the name is empty, which makes writeFileContent skip writing.
        return getConfigFile() == null ? "" : getConfigFile().getFileName();
    }

    @Override
    public @NotNull FormatStorageProvider getFormat() {
        // PLAIN is reported when there is no ConfigFile.
        return getConfigFile() == null ? FormatStorageProvider.PLAIN : getConfigFile().getFormat();
    }

    /**
     * Without a configuration only the format of the content is checked; keys of the provider's
     * own settings class are not known here and pass.
     */
    @Override
    public Result validate(@NotNull String content) {
        try {
            // Example: with empty content the parse is skipped and SUCCESS is returned; with bad
            // content the failing Result is returned rather than thrown. When a ConfigFile exists,
            // unknown properties are switched off on its mapper so that subclass-only keys pass.
            buildFileStorageSettings(content, getConfigFile() == null ? null : getConfigFile().createObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false));
            return Result.SUCCESS;
        } catch (ResultException ex) {
            return ex.getResult();
        }
    }

    /**
     * Subclasses build the actual FileStorage here; the no-op subclass throws instead.
     */
    public abstract @NotNull FileStorage create(@NotNull IConfiguration configuration) throws RuntimeException;

}
