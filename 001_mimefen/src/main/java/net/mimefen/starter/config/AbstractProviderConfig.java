package net.mimefen.starter.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A provider file that holds one settings bean, in the format its ConfigFile names. Without a
 * file the settings keep their defaults.
 */
public abstract class AbstractProviderConfig<T> implements Config<T> {

    private final Class<T> dataClass;
    private final ObjectMapper objectMapper;
    private T data;
    private File file;
    private boolean ignoreErrors;

    protected AbstractProviderConfig(@NotNull ConfigFile configFile, @NotNull Class<T> dataClass) {
        this.dataClass = dataClass;
        this.objectMapper = configFile.createObjectMapper();
        this.data = createDefault();
    }

    @NotNull
    private T createDefault() {
        try {
            return dataClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public @NotNull T getData() {
        return data;
    }

    @Override
    public void updateData(@NotNull T data, boolean reset) throws IOException {
        this.data = reset ? createDefault() : data;
        if (file != null) {
            objectMapper.writeValue(file, this.data);
        }
    }

    @Override
    public boolean load(@NotNull File filePath, @Nullable File defaultPath) throws IOException {
        this.file = filePath;
        File source = filePath.isFile() ? filePath : defaultPath != null && defaultPath.isFile() ? defaultPath : null;
        if (source == null) {
            return true;
        }
        try {
            data = objectMapper.readValue(source, dataClass);
            return true;
        } catch (IOException ex) {
            if (ignoreErrors) {
                return false;
            }
            throw ex;
        }
    }

    @Override
    public void setIgnoreErrors(boolean ignore) {
        this.ignoreErrors = ignore;
    }

    /**
     * Reads settings from text in this file's format; empty text gives the defaults.
     */
    @NotNull
    public T generateFromString(@Nullable String content) throws ResultException {
        if (StringUtils.isBlank(content)) {
            return createDefault();
        }
        try {
            return objectMapper.readValue(content, dataClass);
        } catch (JsonProcessingException ex) {
            throw new ResultException(Result.build(Error.PARAMETER_VALUE_ERROR, ex).addMessage(ex.getOriginalMessage()));
        }
    }
}
