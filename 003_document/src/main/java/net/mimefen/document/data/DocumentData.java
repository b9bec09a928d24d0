/*
 * Contract that pairs a payload with its document info, with both getters declared non-null.
 */
package net.mimefen.document.data;

import net.mimefen.document.IDocumentInfo;

import org.jetbrains.annotations.NotNull;

public interface DocumentData<T> {
    @NotNull
    T getData();

    @NotNull
    IDocumentInfo getDocumentInfo();
}
