package net.mimefen.document;

/**
 * Properties of a document that can be updated.
 */
public enum DocumentPropertyType {

    /**
     * The current file name.
     */
    FILENAME,

    /**
     * The current parent document id.
     */
    PARENT_ID,

    /**
     * The current operation.
     */
    OPERATION,

    /**
     * The file extension.
     */
    EXTENSION,

    /**
     * The passwords.
     */
    PASSWORD,

    /**
     * The history.
     */
    HISTORY,

    /**
     * Mime type
     */
    MIME_TYPE;

}
