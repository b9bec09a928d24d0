/*
 * Checks that a local storage id is written as type "local" with its id and is read back equal,
 * and that the type name "noop" is still accepted when reading.
 */
package net.mimefen.document.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class StorageIdTest {

    @Test
    void bothTypeNamesAreRead() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        StorageId local = LocalStorageId.create("session/document");
        assertEquals("{\"type\":\"local\",\"id\":\"session/document\"}", objectMapper.writeValueAsString(local));
        assertEquals(local, objectMapper.readValue("{\"type\":\"local\",\"id\":\"session/document\"}", StorageId.class));
        // An id of type "noop" is read as the id that LocalStorageId.create() gives without
        // arguments.
        assertEquals(LocalStorageId.create(), objectMapper.readValue("{\"type\":\"noop\",\"id\":\"\"}", StorageId.class));
    }
}
