/*
 * Contract for classifying a file, always yielding a non-null file type entry.
 */
package net.mimefen.server.worker.converter;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface FileTypeDetector {

    @NotNull
    FileTypeEntry detect(@NotNull File file);

}
