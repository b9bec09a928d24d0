/*
 * Declares the two queries every run-time directory answers: its location and a directory check.
 */
package net.mimefen.directories;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Run-time directory
 */
public interface Directory {

    boolean isDirectory();

    @NotNull
    File getDirectory();
}
