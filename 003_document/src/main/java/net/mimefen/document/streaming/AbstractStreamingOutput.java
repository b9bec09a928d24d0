/*
 * Holds a streamed document's download metadata (name, size, media type and last-modified time)
 * and builds a Content-Disposition header from it. The constructor takes the name and size from an
 * optional file, and update later overwrites all four metadata fields from an IDocumentInfo.
 */
package net.mimefen.document.streaming;

import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import net.mimefen.document.IDocumentInfo;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractStreamingOutput
    implements BaseStreamingOutput {
    /**
     * @return actual media type of document
     */
    @NotNull
    public MediaType getMediaType() {
        return fileMediaType;
    }

    @NotNull
    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    @NotNull
    public Date getLastModifiedDate() {
        return lasteModifiedDate;
    }

    @NotNull
    @Override
    public BaseStreamingOutput update(@NotNull IDocumentInfo documentInfo) {
        this.fileName = documentInfo.getFileName();
        this.fileMediaType = documentInfo.getMediaType();
        this.fileSize = documentInfo.getFileSize();
        this.lasteModifiedDate = documentInfo.getLastModifiedDate();
        return this;
    }

    @NotNull
    public String buildContentDisposition() {
        // Keeps only printable Latin-1 characters for the plain filename parameter, and turns
        // double quotes into single quotes so the quoted value stays closed; for example a"b€.pdf
        // becomes a'b.pdf.
        String iso8859FileName = fileName.replaceAll("[^\\u0020-\\u007e\\u00a0-\\u00ff]", "").replaceAll("\"", "'").trim();
        // URLEncoder turns spaces into "+", so they are rewritten as %20 to match the
        // percent-encoding that filename* expects.
        String utf8FileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        return "attachment; filename=\"" + iso8859FileName + "\"; filename*=" + StandardCharsets.UTF_8.name() + "''" + utf8FileName + "; size=" + fileSize;
    }

    protected File file;
    protected long fileSize = 0;
    protected String fileName = "";
    /**
     * Defaults to the construction time; a Date holds an instant, so the GMT zone does not change
     * the stored value.
     */
    protected Date lasteModifiedDate = Date.from(ZonedDateTime.now(ZoneId.of("GMT")).toInstant());
    protected MediaType fileMediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;

    /**
     * Takes name and size from the given file, if there is one
     *
     * @param file the file (optional)
     */
    public AbstractStreamingOutput(@Nullable File file) {
        if (file != null) {
            this.file = file;
            this.fileName = file.getName();
            // A file that does not exist still supplies its name but keeps a size of 0.
            if (this.file.exists()) {
               this.fileSize = FileUtils.sizeOf(file);
            }
        }
    }
}
