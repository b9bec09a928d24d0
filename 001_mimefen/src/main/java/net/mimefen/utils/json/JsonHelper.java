/*
 * Converts objects to pretty-printed JSON and reads JSON back into typed objects with Jackson. Two
 * mappers are set up once: the standard one, and a copy that works only on fields. Both share one
 * printer that puts arrays on separate lines and writes "key: value". Jackson processing errors
 * are turned into a ResultException with a parameter-value error and Jackson's own message.
 */
package net.mimefen.utils.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;

import java.util.HashMap;
import java.util.Map;

import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;

public class JsonHelper {

    public static class CustomPrettyPrinter extends DefaultPrettyPrinter {
        public CustomPrettyPrinter() {
            // Replacing the array indenter with DefaultIndenter puts each array element on its own
            // line, as object fields already are.
            _arrayIndenter = new DefaultIndenter();

            // The field separator gets a space after it only, which gives "key: value" rather than
            // a space on both sides.
            _objectFieldValueSeparatorWithSpaces = _separators.getObjectFieldValueSeparator() + " ";
        }

        /**
         * Jackson asks the printer for a new instance for each output. Without this override, the
         * copies would not carry the custom indenting and spacing.
         */
        @Override
        public CustomPrettyPrinter createInstance()
        {
            return new CustomPrettyPrinter();
        }

    }
    private static final CustomPrettyPrinter customPrettyPrinter = new CustomPrettyPrinter();
    private static final ObjectMapper objectMapper;
    private static final ObjectMapper objectMapperVisibility;
    private static final ObjectWriter objectWriter;
    private static final ObjectWriter objectWriterVisibility;


    static {
        // Properties whose value is null are left out of the output.
        objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The copy is made after the null rule is set, so it keeps that rule. It then serializes
        // fields of any access level and ignores getters, setters and creators.
        objectMapperVisibility = objectMapper.copy()
            .setVisibility(VisibilityChecker.Std.defaultInstance()
            .withFieldVisibility(JsonAutoDetect.Visibility.ANY) // Field private or public -> detect
            .withGetterVisibility(JsonAutoDetect.Visibility.NONE) // No Getter -> ignore
            .withSetterVisibility(JsonAutoDetect.Visibility.NONE) // No Setter ignore
            .withCreatorVisibility(JsonAutoDetect.Visibility.NONE) // No Creator ignore
            .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE) // No Boolean isGetter ignore
        );

        objectWriter = objectMapper.writer().with(customPrettyPrinter);
        objectWriterVisibility = objectMapperVisibility.writer().with(customPrettyPrinter);
    }

    @NotNull
    public static String toJson(@NotNull Object object) throws ResultException {
        return toJson(object, false, false);
    }

    @NotNull
    public static String toJson(@NotNull Object object, boolean wrapRoot) throws ResultException {
        return toJson(object, wrapRoot, false);
    }

    @NotNull
    public static String toJson(@NotNull Object object, boolean wrapRoot, boolean useVisibility) throws ResultException {
        try {
            ObjectWriter objectWriterForType = useVisibility ? objectWriterVisibility.forType(object.getClass()) : objectWriter.forType(object.getClass());

            if (wrapRoot) {
                objectWriterForType = objectWriterForType.with(SerializationFeature.WRAP_ROOT_VALUE);
            }

            return objectWriterForType.writeValueAsString(object);
        } catch (JsonProcessingException ex) {
            Result result = Result.build(net.mimefen.result.Error.PARAMETER_VALUE_ERROR, ex);
            result.addMessage(ex.getOriginalMessage());
            throw new ResultException(result);
        }
    }

    /**
     * Reading always uses the standard mapper, never the field-only one. With unwrapRoot the JSON
     * must be an object with one wrapper key whose value holds the data.
     */
    @NotNull
    public static <T> T fromJson(String json, Class<T> type, boolean unwrapRoot) throws ResultException {
        try {
            ObjectReader objectReader = objectMapper.reader().forType(type);

            if (unwrapRoot) {
                return objectReader
                        .with(DeserializationFeature.UNWRAP_ROOT_VALUE)
                        .readValue(json);
            }
            else {
                return objectReader.readValue(json);
            }
        } catch (JsonProcessingException ex) {
            Result result = Result.build(net.mimefen.result.Error.PARAMETER_VALUE_ERROR, ex);
            result.addMessage(ex.getOriginalMessage());
            throw new ResultException(result);
        }
    }

    /**
     * Builds a single-entry map, which can give a value an explicit wrapper name when it is
     * serialized.
     */
    public static <E> Map<String, E> wrapObject(String name, E wrappedObject) {
        HashMap<String, E> map = new HashMap<>();
        map.put(name, wrappedObject);
        return map;
    }
}
