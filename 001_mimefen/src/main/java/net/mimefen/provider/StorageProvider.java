/*
 * Common contract for every storage provider: a name, the name and format of its settings file,
 * reading and writing that file inside a directory entry, and validating the file's content. Only
 * the name appears in JSON, because every other member is ignored by Jackson and unknown
 * properties are skipped on read, so a provider round-trips through JSON as its name alone.
 */
package net.mimefen.provider;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;

import net.mimefen.directories.DirectoryEntry;
import net.mimefen.result.Result;
import net.mimefen.system.configuration.IConfiguration;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(
        name = "Admin_StorageProvider"
)
public interface StorageProvider {

    @JsonProperty("name")
    @NotNull String getName();

    @JsonIgnore
    @NotNull FormatStorageProvider getFormat();

    @JsonIgnore
    @NotNull String getFileName();

    @JsonIgnore
    @NotNull String readFileContent(@NotNull DirectoryEntry directoryEntry);

    @JsonIgnore
    void writeFileContent(@NotNull DirectoryEntry directoryEntry, @NotNull String content) throws IOException;

    /**
     * Returns a Result rather than throwing, so a failed check can be reported like any other
     * result.
     */
    @JsonIgnore
    Result validate(@NotNull String content);

    /**
     * Validates content with the configuration at hand; providers that need none validate the
     * content alone.
     */
    @JsonIgnore
    default Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
        return validate(content);
    }

}
