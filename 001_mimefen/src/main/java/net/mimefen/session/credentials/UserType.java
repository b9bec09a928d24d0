package net.mimefen.session.credentials;

/**
 * Defines the basic user types.
 */
public enum UserType {
    /**
     * This user has an persistent or temporary identity (can be registered but is still temporary)
     */
    ANONYMOUS,
    /**
     * This user has a valid, verified identity.
     */
    NAMED
}
