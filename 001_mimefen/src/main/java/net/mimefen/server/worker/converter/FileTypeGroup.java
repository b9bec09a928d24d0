package net.mimefen.server.worker.converter;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups a file type belongs to, written as comma-joined names such as "IMAGE,ARCHIVE".
 */
public enum FileTypeGroup {
    PDF,
    IMAGE,
    ARCHIVE;

    /**
     * Reads comma-joined group names; null or empty text gives an empty set, unknown names are
     * skipped.
     */
    @NotNull
    public static EnumSet<FileTypeGroup> fromString(@Nullable String groups) {
        EnumSet<FileTypeGroup> result = EnumSet.noneOf(FileTypeGroup.class);
        if (groups == null) {
            return result;
        }
        for (String name : groups.split(",")) {
            for (FileTypeGroup group : values()) {
                if (group.name().equalsIgnoreCase(name.trim())) {
                    result.add(group);
                }
            }
        }
        return result;
    }
}
