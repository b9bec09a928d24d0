/*
 * Checks the folder layout of Directories: where the named folders resolve, how checkDirectories
 * reports missing folders and resets TEMP, how working folders are made under TEMP and removed,
 * where a TempDirectory that cannot be made falls back to, and how a folder is written into a zip
 * stream.
 */
package net.mimefen.directories;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.mimefen.result.Error;
import net.mimefen.result.ResultException;
import net.mimefen.server.ServerType;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoriesTest {

    @TempDir
    Path tempDir;

    @Test
    void layoutCheckAndWorkingDirs() throws Exception {
        Path server = Files.createDirectories(tempDir.resolve("server"));
        Path data = Files.createDirectories(tempDir.resolve("data"));
        // The server folder becomes BASE and the data folder becomes DATA; both come back in
        // canonical form.
        Directories directories = new Directories(server.toFile(), data.toFile());
        assertEquals(data.toFile().getCanonicalFile(), directories.getDirectoryFile(DirectoryName.DATA));
        assertEquals(server.toFile().getCanonicalFile(), directories.getDirectoryFile(DirectoryName.BASE));
        // CONFIG is the "conf" folder below DATA, not below the server folder.
        assertEquals(data.resolve("conf").toFile().getCanonicalFile(), directories.getDirectoryFile(DirectoryName.CONFIG));

        // Without a TEMP folder no working folder can be made
        ResultException noTemp = assertThrows(ResultException.class, () -> directories.makeWorkingDir(ServerType.CONVERTER));
        // The failure is a ResultException whose result code is that of TEMPORARY_FOLDER_ERROR.
        assertEquals(Error.TEMPORARY_FOLDER_ERROR.getCode(), noTemp.getResult().getCode());

        // Missing folders fail the check; TEMP is made anew and emptied on every check
        assertFalse(directories.checkDirectories());
        assertTrue(directories.getErrorMessage().contains("does not exist"), directories.getErrorMessage());
        for (DirectoryName name : DirectoryName.values()) {
            // Folders marked for recreation, TEMP among them, are left for checkDirectories to
            // make.
            if (!name.recreateFolder()) {
                Files.createDirectories(directories.getDirectoryFile(name).toPath());
            }
        }
        File temp = directories.getDirectoryFile(DirectoryName.TEMP);
        // A leftover subfolder lets the check prove that TEMP is emptied and not only created.
        Files.createDirectories(temp.toPath().resolve("old"));
        assertTrue(directories.checkDirectories());
        assertTrue(temp.isDirectory());
        assertEquals(0, temp.list().length);

        // Each call makes a new folder directly in TEMP. Its name is the server type in lower case
        // without the underscore, then a hyphen: CONVERTER gives a "converter-" prefix and
        // URL_CONVERTER gives "urlconverter-".
        File first = directories.makeWorkingDir(ServerType.CONVERTER).getFile();
        File second = directories.makeWorkingDir(ServerType.URL_CONVERTER).getFile();
        assertTrue(first.isDirectory() && second.isDirectory());
        assertEquals(temp, first.getParentFile());
        assertTrue(first.getName().startsWith("converter-"), first.getName());
        assertTrue(second.getName().startsWith("urlconverter-"), second.getName());
        Files.writeString(Files.createDirectories(first.toPath().resolve("sub")).resolve("file.txt"), "x");
        // Removal is recursive: the first folder holds a subfolder with a file and is still
        // removed.
        directories.removeAllWorkingDirs();
        assertFalse(first.exists() || second.exists());
    }

    @Test
    void aFolderThatCannotBeMadeFallsBackToACreatedTempFolder() {
        // Nothing can be created under /proc, not even by root
        try (TempDirectory temp = new TempDirectory(new DirectoryEntry(new File("/proc")))) {
            assertTrue(temp.isDirectory(), temp.getDirectory().getPath());
            assertEquals(new File(System.getProperty("java.io.tmpdir")), temp.getDirectory().getParentFile());
        }
    }

    @Test
    void directoryAsZip() throws Exception {
        Directories directories = Directories.defaultInstance(tempDir.toFile());
        Path logs = directories.getDirectoryFile(DirectoryName.LOGS).toPath();
        Files.createDirectories(logs.resolve("old"));
        Files.writeString(logs.resolve("server.log"), "one");
        Files.writeString(logs.resolve("old/server.log"), "two");
        Files.writeString(logs.resolve("notes.txt"), "skipped");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(zip)) {
            // Only files ending in ".log" are written. Subfolders are walked, and entry names are
            // paths relative to LOGS with '/' between the parts.
            directories.getDirectoryAsZip(DirectoryName.LOGS, new SuffixFileFilter(".log"), zipOutputStream);
        }
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zipInputStream.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The map must match exactly, so notes.txt and folder entries such as "old/" must be
        // absent.
        assertEquals(Map.of("server.log", "one", "old/server.log", "two"), entries);
    }
}
