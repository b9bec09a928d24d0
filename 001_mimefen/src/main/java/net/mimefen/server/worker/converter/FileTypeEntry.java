package net.mimefen.server.worker.converter;

import jakarta.ws.rs.core.MediaType;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTypeEntry {
    /**
     * Unique id of the file type.
     */
    private final int fileTypeId;

    /**
     * Mime-Type for this file type.
     */
    private final MediaType mediaType;

    /**
     * File extension for this file type.
     */
    private final String extension;

    /**
     * Name for this file type.
     */
    private final String name;

    /**
     * Groups of this file type.
     */
    private final EnumSet<FileTypeGroup> groups;

    /**
     * Create default and empty FileTypeEntry.
     *
     * @param fileTypeId Unique id of the file type.
     * @param name       File type name.
     */
    FileTypeEntry(int fileTypeId, String name) {
        // Empty media type falls back to application/octet-stream; extension and groups start
        // empty.
        this(fileTypeId, name, "", "", "");
    }

    /**
     * Create FileTypeEntry.
     *
     * @param fileTypeId Unique id of the file type.
     * @param name       File type name.
     * @param mediaType  Mime-type as string in the format "type/sub-type".
     * @param extension  File extension.
     * @param groups     Group for file type.
     */
    public FileTypeEntry(
            int fileTypeId, @Nullable String name, @Nullable String mediaType, @Nullable String extension, @Nullable String groups) {
        this.name = (name != null) ? name : "";
        this.fileTypeId = fileTypeId;
        this.extension = (extension != null) ? extension : "";

        // "image/png" gives type image and subtype png. Input without "/" falls back to
        // application/octet-stream, and parts after a second "/" are dropped.
        String[] splitted = ((mediaType != null) ? mediaType : "").split("/");
        this.mediaType = (splitted.length < 2)
                ? MediaType.APPLICATION_OCTET_STREAM_TYPE
                : new MediaType(splitted[0], splitted[1]);

        this.groups = FileTypeGroup.fromString(groups);
    }

    public int getFileTypeId() {
        return this.fileTypeId;
    }

    @NotNull
    public MediaType getMediaType() {
        return this.mediaType;
    }

    @NotNull
    public String getExtension() {
        return this.extension;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    @NotNull
    public String getGroupsAsString() {
        StringBuilder list = new StringBuilder();
        for (FileTypeGroup fileTypeGroup : groups) {
            // Joins groups with commas and no spaces, e.g. two groups give "A,B"; no groups give
            // an empty string.
            list.append((list.length() > 0) ? "," : "").append(fileTypeGroup.toString());
        }
        return list.toString();
    }

    @NotNull
    public EnumSet<FileTypeGroup> getGroups() {
        // This is the entry's own set, so changes made by the caller change this entry.
        return this.groups;
    }

    public boolean hasGroup(FileTypeGroup fileTypeGroup) {
        return this.groups.contains(fileTypeGroup);
    }

    /**
     * Get actual copy of the entry.
     *
     * @return File type list entry.
     */
    @NotNull
    public FileTypeEntry getEntry() {
        // Builds a new instance from the string forms, so the copy gets its own group set; groups
        // pass through getGroupsAsString and back.
        return new FileTypeEntry(fileTypeId, name, getMediaType().toString(), extension, getGroupsAsString());
    }
}
