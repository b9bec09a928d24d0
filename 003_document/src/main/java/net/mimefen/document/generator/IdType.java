/*
 * Lists the two id kinds, UUID and SNOWFLAKE, as plain constants.
 */
package net.mimefen.document.generator;

public enum IdType {
    UUID,
    SNOWFLAKE
}
