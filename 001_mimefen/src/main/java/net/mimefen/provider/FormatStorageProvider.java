/*
 * Lists the text formats that a provider's settings file may use, written in JSON as lowercase
 * names, with json given as the schema default.
 */
package net.mimefen.provider;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
        name = "Admin_ProviderConfigurationFormat",
        enumAsRef = true,
        defaultValue = "json"
)
public enum FormatStorageProvider {
    @JsonProperty("plain")
    PLAIN,
    @JsonProperty("json")
    JSON,
    @JsonProperty("yaml")
    YAML,
    @JsonProperty("xml")
    XML
}
