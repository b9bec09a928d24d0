package net.mimefen.document.streaming;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jetbrains.annotations.Nullable;

/**
 * This parameter defines the document output format (default or html)
 * The default value is <code>default</code>
 */
@Schema(name = "Document_StreamingFormat", enumAsRef = true, defaultValue = "default")
public enum DocumentStreamingFormat {
    /** default */
    @JsonProperty("default")
    @Schema(name = "default")
    DEFAULT,
    /** html */
    @JsonProperty("html")
    @Schema(name = "html")
    HTML;

    /**
     * Parses a format name, ignoring case
     * @param format format
     * @return format, or null if the name is null
     * @throws IllegalArgumentException unknown format name
     */
    @Nullable
    public static DocumentStreamingFormat fromString(@Nullable String format) throws IllegalArgumentException {
        // Matching ignores case, so "html" and "HTML" both give HTML; an unknown name throws
        // IllegalArgumentException.
        return format == null ? null : DocumentStreamingFormat.valueOf(format.toUpperCase());
    }

    /**
     * @return name in lower case
     */
    public String value() {
        // Gives the same text as the JSON name, e.g. "html".
        return name().toLowerCase();
    }
}
