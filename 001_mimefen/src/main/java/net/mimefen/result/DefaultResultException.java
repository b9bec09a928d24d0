/*
 * Checked exception with no members of its own, visible only inside its package.
 */
package net.mimefen.result;

class DefaultResultException extends Exception {

}
