/*
 * Wraps an input stream with its document info and accepts only streams that support mark. Closing
 * this holder closes the stream, so it fits try-with-resources.
 */
package net.mimefen.document.data;

import java.io.InputStream;

import net.mimefen.document.IDocumentInfo;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class InputStreamDocumentData extends AbstractDocumentData<InputStream> implements AutoCloseable {
    public static InputStreamDocumentData create(@NotNull final InputStream inputStream,
                                                 @NotNull final IDocumentInfo documentInfo) throws ResultException {
        // Rejects the stream before any object exists by throwing a document IO error result, so
        // every instance holds a stream where mark and reset are available.
        if(!inputStream.markSupported()){
            throw new ResultException(Result.build(net.mimefen.result.Error.WEBSERVICE_DOCUMENT_IO_ERROR).addMessage("Input stream does not support markers in the stream."));
        }
        return new InputStreamDocumentData(inputStream, documentInfo);
    }

    InputStreamDocumentData(@NotNull final InputStream data, @NotNull final IDocumentInfo documentInfo) {
        super(data, documentInfo);
    }

    @Override
    public void close() {
        // Closes quietly, so a failure while closing is swallowed instead of being thrown to the
        // caller.
        IOUtils.closeQuietly(getData());
    }
}
