/*
 * Wraps a file together with its document info. The public static factory is the way in for
 * outside code, because the constructor is package-private.
 */
package net.mimefen.document.data;

import java.io.File;

import net.mimefen.document.IDocumentInfo;

import org.jetbrains.annotations.NotNull;

public class FileDocumentData extends AbstractDocumentData<File> {
    public static FileDocumentData create(@NotNull final File file,
                                          @NotNull final IDocumentInfo documentInfo) {
        return new FileDocumentData(file, documentInfo);
    }

    FileDocumentData(@NotNull final File data, @NotNull final IDocumentInfo documentInfo) {
        super(data, documentInfo);
    }
}
