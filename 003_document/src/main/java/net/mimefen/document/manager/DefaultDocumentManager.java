/*
 * Binds the generic document manager to file storage and document storage, passing both straight
 * to the parent constructor with no logic of its own.
 */
package net.mimefen.document.manager;

import net.mimefen.document.DocumentStorage;
import net.mimefen.document.storage.FileStorage;

import org.jetbrains.annotations.NotNull;

public class DefaultDocumentManager extends AbstractDocumentManager<FileStorage, DocumentStorage> {
    public DefaultDocumentManager(@NotNull final FileStorage fileStorage, @NotNull final DocumentStorage documentStorage) {
        super(fileStorage, documentStorage);
    }
}
