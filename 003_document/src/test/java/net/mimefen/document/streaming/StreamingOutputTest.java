/*
 * Exercises the outputs that stream document content: file outputs that keep or delete their
 * source file, a chunked output that flushes while writing, in-memory outputs, and an output over
 * an input stream. Each check writes an output into a byte array and compares the decoded text.
 * Cleanup is checked by looking for the files in the temp folder after writing or closing.
 */
package net.mimefen.document.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The streaming outputs a document is sent with.
 */
class StreamingOutputTest {

    @TempDir
    Path folder;

    /**
     * Writes the text to a new file in the temp folder and returns it, so the file exists before
     * an output is built over it.
     */
    private File file(String name, String content) throws IOException {
        return Files.writeString(folder.resolve(name), content).toFile();
    }

    /**
     * Writes the output once into memory and decodes it as UTF-8. Calling it twice on one output
     * shows whether that output can be written again.
     */
    private static String written(BaseStreamingOutput output) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        output.write(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void fileOutputsAndTheirCleanup() throws Exception {
        File file = file("a b.txt", "content");
        FileStreamingOutput plain = new FileStreamingOutput(file);
        assertEquals("content", written(plain));
        // A second write gives the same content and the file remains, so a plain file output is
        // reusable.
        assertEquals("content", written(plain));
        assertTrue(file.exists());
        // The header carries the raw name quoted and the percent-encoded UTF-8 name, with the
        // space as %20. size=7 is the byte length of "content".
        assertEquals("attachment; filename=\"a b.txt\"; filename*=UTF-8''a%20b.txt; size=7", plain.buildContentDisposition());

        // A temp file is removed after writing, so it can be written only once.
        TempFileStreamingOutput temp = new TempFileStreamingOutput(file);
        assertEquals("content", written(temp));
        assertFalse(file.exists());
        // The second write finds the file deleted and fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> written(temp));

        // 2 * 1024 * 1024 + 5 = 2097157 bytes, just over two MiB, so writing takes more than one
        // chunk.
        File big = file("big.bin", "x".repeat(2 * 1024 * 1024 + 5));
        // The second argument is the name shown to the client, apart from the file's own name.
        ChunkedFileStreamingOutput chunked = new ChunkedFileStreamingOutput(big, "shown.bin", MediaType.TEXT_PLAIN_TYPE);
        int[] flushes = new int[1];
        // The target counts flush calls instead of flushing, so the flushes made during write can
        // be asserted.
        ByteArrayOutputStream target = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                flushes[0]++;
            }
        };
        chunked.write(target);
        assertEquals(2 * 1024 * 1024 + 5, target.size());
        assertEquals(2 * 1024 * 1024 + 5, chunked.getFileSize());
        // Three flushes for 2097157 bytes pin the chunking. A change of chunk size or flush policy
        // changes this count.
        assertEquals(3, flushes[0]);
        assertFalse(big.exists());

        // Closing without writing also removes the file.
        File unused = file("unused.txt", "u");
        // close deletes the file even though write was never called, so an output dropped
        // unwritten leaves no file behind.
        new ChunkedFileStreamingOutput(unused).close();
        new TempFileStreamingOutput(file("unused2.txt", "u")).close();
        assertFalse(unused.exists());
        assertFalse(folder.resolve("unused2.txt").toFile().exists());
    }

    @Test
    void memoryOutputKeepsContentAndClosesTarget() throws Exception {
        // The stream holds seven bytes but size 6 is given, so only "memory" is loaded and the
        // trailing "!" is left out.
        MemoryStreamingOutput fromStream = new MemoryStreamingOutput(
                new ByteArrayInputStream("memory!".getBytes(StandardCharsets.UTF_8)), 6);
        AtomicBoolean closed = new AtomicBoolean();
        // The target records close, because the output must close it after writing.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        fromStream.write(out);
        assertEquals("memory", out.toString(StandardCharsets.UTF_8));
        assertTrue(closed.get());
        // A second write returns the same content, since it is held in memory.
        assertEquals("memory", written(fromStream));

        File file = file("m.txt", "from file");
        MemoryStreamingOutput fromFile = new MemoryStreamingOutput(file);
        // Deleting the file after construction shows its content was read in when the output was
        // built.
        Files.delete(file.toPath());
        assertEquals("from file", written(fromFile));

        // A stream shorter than the given size cannot be loaded.
        assertThrows(net.mimefen.result.ResultException.class, () -> new MemoryStreamingOutput(
                new ByteArrayInputStream(new byte[2]), 3));
    }

    @Test
    void inputStreamOutputClosesItsSource() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // The source records close: the output must close its input stream once written, and 6 is
        // the length of "stream".
        ByteArrayInputStream source = new ByteArrayInputStream("stream".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        InputStreamStreamingOutput output = new InputStreamStreamingOutput(source, "s.txt", 6, MediaType.TEXT_PLAIN_TYPE);
        assertEquals("stream", written(output));
        assertTrue(closed.get());
    }
}
