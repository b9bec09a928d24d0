package net.mimefen.session.token;

/**
 * Api token type enum class.
 */
public enum TokenType {

    /**
     * Access type.
     */
    ACCESS,

    /**
     * Refresh type.
     */
    REFRESH

}
