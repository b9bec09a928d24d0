package net.mimefen.document.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract document metadata.
 *
 */
public abstract class AbstractDocumentMetadata implements DocumentMetadata {

    /**
     * Convert metadata to {@link JsonNode}
     *
     * @param metadata POJO metadata
     * @return metadata {@link JsonNode}
     * @throws ResultException if the conversion fails
     */
    @Nullable
    protected JsonNode convertMetadata(@NotNull Object metadata) throws ResultException {
        try {
            // A new mapper is built for each call. With WRAP_ROOT_VALUE off, the tree holds the
            // object's own fields rather than an object keyed by its type name.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);

            return objectMapper.valueToTree(metadata);
        } catch (Exception ex) {
            // Any failure, including an IllegalArgumentException from valueToTree, is reported as
            // INTERNAL_ERROR carrying the cause.
            throw new ResultException(Result.build(Error.INTERNAL_ERROR, ex));
        }
    }
}
