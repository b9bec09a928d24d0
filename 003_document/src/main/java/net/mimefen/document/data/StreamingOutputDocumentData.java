/*
 * Pairs a streaming output with its document info through a static factory. Unlike the file and
 * input stream variants, its constructor is private, so even classes in this package must go
 * through create.
 */
package net.mimefen.document.data;

import net.mimefen.document.IDocumentInfo;
import net.mimefen.document.streaming.BaseStreamingOutput;

import org.jetbrains.annotations.NotNull;

public class StreamingOutputDocumentData extends AbstractDocumentData<BaseStreamingOutput> {
    public static StreamingOutputDocumentData create(@NotNull final BaseStreamingOutput baseStreamingOutput,
                                                     @NotNull final IDocumentInfo documentInfo) {
        return new StreamingOutputDocumentData(baseStreamingOutput, documentInfo);
    }

    private StreamingOutputDocumentData(@NotNull final BaseStreamingOutput baseStreamingOutput,
                                        @NotNull final IDocumentInfo documentInfo) {
        super(baseStreamingOutput, documentInfo);
    }
}
