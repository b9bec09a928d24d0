/*
 * Computes lowercase hex MD5 fingerprints of file contents. A small file, or any file when the
 * File overload is used, gets a plain digest of its bytes. A larger file gets an MD5 over the
 * concatenated digests of its parts, followed by "-" and the part count.
 */
package net.mimefen.document.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;

public class ETagHelper {

    @NotNull
    public static String computeETag(@NotNull File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath(), StandardOpenOption.READ)) {
            return DigestUtils.md5Hex(in);
        }
    }

    private static String md5Hex(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            md5.update(buffer, 0, read);
        }

        return bytesToHex(md5.digest());
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte, including negative ones, becomes two digits, so a 16-byte MD5 gives 32
            // characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String computeETag(Path path, int partSize) throws IOException, NoSuchAlgorithmException {
        long fileSize = Files.size(path);
        // A file of exactly partSize bytes still gets the plain digest with no suffix.
        if (fileSize <= partSize) {
            try (InputStream in = Files.newInputStream(path)) {
                return md5Hex(in);
            }
        }

        List<byte[]> partDigests = new ArrayList<>();
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buffer = new byte[partSize];
            int read;
            // One part is whatever a single read returns, up to partSize bytes.
            while ((read = in.read(buffer)) != -1) {
                MessageDigest md5Part = MessageDigest.getInstance("MD5");
                md5Part.update(buffer, 0, read);
                partDigests.add(md5Part.digest());
            }
        }

        MessageDigest finalMd5 = MessageDigest.getInstance("MD5");
        for (byte[] partDigest : partDigests) {
            finalMd5.update(partDigest);
        }

        // With full 5 MiB reads, a 12 MiB file yields three part digests, giving "<hex>-3".
        return bytesToHex(finalMd5.digest()) + "-" + partDigests.size();
    }

}
