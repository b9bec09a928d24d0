package net.mimefen.session.events;

/**
 * Delivers session events, such as a removed session, to the parts that act on them.
 */
public interface EventManager {
}
