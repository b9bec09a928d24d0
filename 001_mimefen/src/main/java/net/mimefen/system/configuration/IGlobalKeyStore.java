package net.mimefen.system.configuration;

/**
 * The server's global key store, as a session's options hand it on.
 */
public interface IGlobalKeyStore {
}
