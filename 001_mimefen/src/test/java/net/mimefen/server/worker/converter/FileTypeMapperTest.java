/*
 * Writes a small file type mapping and checks FileTypeMapper lookups by id, extension and media
 * type. It also covers the default entry for unknown ids, the parsing of groups and the behaviour
 * when the mapping file is missing.
 */
package net.mimefen.server.worker.converter;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.ws.rs.core.MediaType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTypeMapperTest {

    @TempDir
    Path tempDir;

    @Test
    void lookups() throws Exception {
        Path mapping = tempDir.resolve("filetypes.properties");
        // Each line maps an id to name, media type, extension and groups, separated by ';'. The
        // test expects the FI_ constants to match these ids, text after "//" not to count as a
        // group, a line with a key that is not a number to be ignored, and missing fields to stay
        // empty.
        Files.writeString(mapping, String.join("\n",
                "1557=PDF;application/pdf;pdf;PDF // portable document",
                "1574=PNG;image/png;png;IMAGE",
                "1802=ZIP;application/zip;zip;ARCHIVE,IMAGE",
                "4022=TEXT;text/plain",
                "name=ignored;text/x-ignored;ign",
                ""));
        FileTypeMapper mapper = new FileTypeMapper(mapping.toFile());
        assertFalse(mapper.hasError());

        FileTypeEntry pdf = mapper.findFileType(FileTypeMapper.FI_PDF);
        assertEquals("PDF", pdf.getName());
        assertEquals("pdf", pdf.getExtension());
        assertEquals(EnumSet.of(FileTypeGroup.PDF), pdf.getGroups());
        assertTrue(FileTypeMapper.isPDF(pdf.getFileTypeId()));
        FileTypeEntry text = mapper.findFileType(FileTypeMapper.FI_TEXT_PLAIN);
        assertEquals("", text.getExtension());
        assertTrue(text.getGroups().isEmpty());
        // An unknown id gets a "DEFAULT" entry that carries that id and the octet-stream media
        // type.
        FileTypeEntry unknown = mapper.findFileType(12345);
        assertEquals("DEFAULT", unknown.getName());
        assertEquals(12345, unknown.getFileTypeId());
        assertEquals(MediaType.APPLICATION_OCTET_STREAM_TYPE, unknown.getMediaType());

        // Extension lookup ignores case and a leading dot and uses only the last part of a name
        // with several dots; the ignored line adds no extension, and null gives null.
        assertEquals(FileTypeMapper.FI_PNG, mapper.findFileType(".PNG").getFileTypeId());
        assertEquals(FileTypeMapper.FI_ZIP, mapper.findFileType(".backup.zip").getFileTypeId());
        assertEquals(FileTypeMapper.FI_PDF, mapper.findFileType("pdf").getFileTypeId());
        assertNull(mapper.findFileType("ign"));
        assertNull(mapper.findFileType((String) null));

        assertEquals(FileTypeMapper.FI_PNG, mapper.findFileType(MediaType.valueOf("image/png")).getFileTypeId());
        // A media type that is not in the file gives null, not the default entry.
        assertNull(mapper.findFileType(MediaType.valueOf("video/mp4")));

        FileTypeEntry zip = mapper.findFileType(FileTypeMapper.FI_ZIP);
        // Groups are not kept in file order: "ARCHIVE,IMAGE" comes back as "IMAGE,ARCHIVE".
        assertEquals("IMAGE,ARCHIVE", zip.getGroupsAsString());
        assertTrue(FileTypeMapper.isArchive(zip.getGroupsAsString()) && FileTypeMapper.isImage(zip.getGroupsAsString()));
        // An id lookup hands out a copy
        zip.getGroups().clear();
        assertTrue(mapper.findFileType(FileTypeMapper.FI_ZIP).hasGroup(FileTypeGroup.ARCHIVE));

        FileTypeMapper missing = new FileTypeMapper(tempDir.resolve("missing.properties").toFile());
        assertTrue(missing.hasError());
        // Without a file, the mapper reports an error but still answers every id with a default
        // entry.
        assertEquals("DEFAULT", missing.findFileType(FileTypeMapper.FI_PDF).getName());
    }
}
