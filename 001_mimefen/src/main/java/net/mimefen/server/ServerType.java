/*
 * Lists the web services, each carrying a display name and a pair of log message templates with
 * brace placeholders. JSON uses the annotated lowercase names, fromString matches the display name
 * without regard to case, and value lowercases it again.
 */
package net.mimefen.server;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * OpenAPI documents this enum as a shared schema named Webservice, with converter as the default.
 */
@Schema(name = "Webservice", description = "Defines the available web services",
        enumAsRef = true, defaultValue = "converter")
public enum ServerType implements Serializable {

    /**
     * Start templates take two placeholders (job, document); stop templates take three, the last
     * appended directly after "ms".
     */
    @JsonProperty("signature")
    SIGNATURE("Signature",
            "Job {} - start digital signing of document '{}'",
            "Job {} - digital signing document done: {} ms{}"),

    @JsonProperty("pdfa")
    PDFA("Pdfa",
            "Job {} - starting PDF/A conversion of '{}'",
            "Job {} - PDF/A conversion done: {} ms{}"),

    @JsonProperty("toolbox")
    TOOLBOX("Toolbox",
            "Job {} - starting PDF processing of '{}'",
            "Job {} - PDF processing done: {} ms{}"),

    @JsonProperty("converter")
    CONVERTER("Converter",
            "Job {} - starting conversion of '{}'",
            "Job {} - conversion done: {} ms{}"),

    /**
     * The display name differs from the constant name, yet fromString("urlconverter") still finds
     * it because matching ignores case.
     */
    @JsonProperty("urlconverter")
    URL_CONVERTER("URLConverter",
            "Job {} - starting URL conversion of '{}'",
            "Job {} - URL conversion done: {} ms{}"),

    @JsonProperty("ocr")
    OCR("OCR",
            "Job {} - starting OCR process of '{}'",
            "Job {} - OCR process done: {} ms{}"),

    @JsonProperty("barcode")
    BARCODE("Barcode",
            "Job {} - starting barcode processing of '{}'",
            "Job {} - barcode processing done: {} ms{}");

    /**
     * Name of the webservice.
     */
    private final String name;

    /**
     * Start message.
     */
    private final String startMessage;

    /**
     * Stop message.
     */
    private final String stopMessage;

    ServerType(String name, String startMessage, String stopMessage) {
        this.name = name;
        this.startMessage = startMessage;
        this.stopMessage = stopMessage;
    }

    /**
     * Returns null for null, empty or unmatched input instead of throwing like valueOf; "PDFA" and
     * "pdfa" both give PDFA, but "URL_CONVERTER" gives null.
     */
    @Nullable
    public static ServerType fromString(@Nullable String value) {
        if ((value == null) || (value.isEmpty())) {
            return null;
        }
        for (ServerType serverType : ServerType.values()) {
            if (serverType.name.equalsIgnoreCase(value)) {
                return serverType;
            }
        }
        return null;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getStartMessage() {
        return startMessage;
    }

    @NotNull
    public String getStopMessage() {
        return stopMessage;
    }

    /**
     * For example, URLConverter gives urlconverter, so for each constant the result equals its
     * JSON name.
     */
    public String value() {
        return name.toLowerCase();
    }

}
