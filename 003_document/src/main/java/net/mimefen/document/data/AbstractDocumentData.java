/*
 * Pairs a payload of any type with the document info that describes it. Both are fixed at
 * construction, and the getters return them unchanged.
 */
package net.mimefen.document.data;

import net.mimefen.document.IDocumentInfo;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDocumentData<T> implements DocumentData<T> {
    private final T data;
    private final IDocumentInfo documentInfo;

    /**
     * Package-private, so only classes in this package can construct one.
     */
    AbstractDocumentData(@NotNull final T data, @NotNull final IDocumentInfo documentInfo) {
        this.data = data;
        this.documentInfo = documentInfo;
    }

    @Override
    @NotNull
    public T getData() {
        return data;
    }

    @Override
    @NotNull
    public IDocumentInfo getDocumentInfo() {
        return documentInfo;
    }
}
