/*
 * Names the three sources a user's key stores and certificates can come from.
 */
package net.mimefen.system.keystore;

/**
 * Where a key store or certificate comes from: the server's global key store, a local key store
 * file of a named user, or data handed in by the user principal.
 */
public enum KeyStoreOrigin {
    GLOBAL,
    LOCAL,
    PRINCIPAL
}
