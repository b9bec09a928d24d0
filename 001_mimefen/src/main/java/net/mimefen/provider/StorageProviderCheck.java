package net.mimefen.provider;

/**
 * Handed to a storage's probe by the health check that asks for it.
 */
public class StorageProviderCheck {
}
