/*
 * Declares an interface with no members, so implementing it needs no methods.
 */
package net.mimefen.ws.rest.provider;

public interface IAuthProvider {
}
