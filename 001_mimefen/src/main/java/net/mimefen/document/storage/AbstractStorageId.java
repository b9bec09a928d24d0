package net.mimefen.document.storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A storage id that holds its id text; equal ids are equal storage ids.
 */
public abstract class AbstractStorageId implements StorageId {

    @JsonProperty("id")
    private final String id;

    protected AbstractStorageId(@NotNull String id) {
        this.id = id;
    }

    @Override
    public @NotNull String getId() {
        return id;
    }

    @Override
    public boolean isEmpty() {
        return id.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id.equals(((AbstractStorageId) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
