package net.mimefen.document.metadata;

import java.io.File;

import net.mimefen.document.DocumentInfo;
import net.mimefen.result.Result;

import org.jetbrains.annotations.NotNull;

/**
 * Document metadata interface.
 */
public interface DocumentMetadata {

    /**
     * Update document metadata.
     *
     * @return Result
     */
    @NotNull
    Result update(@NotNull File file, @NotNull DocumentInfo documentInfo);
}
