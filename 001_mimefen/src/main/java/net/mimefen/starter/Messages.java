/*
 * Holds the informational texts for server start-up: host name and context path, folders,
 * connectors with their SSL, key store, trust store and proxy settings, configuration file,
 * control port, and JVM, process and platform details. Slots are positional '{}' marks, filled in
 * order with one argument each.
 */
package net.mimefen.starter;

/**
 * Information messages.
 */
@SuppressWarnings("all")
public final class Messages {

    public static final String SERVER_HOSTNAME
            = "Starting server with host name '{}' and context path '{}'";

    public static final String USING_APPLICATION_BASE_FOLDER
            = "Using web application base folder '{}'";

    public static final String CONNECTOR_START
            = "Starting connector '{}'";

    public static final String CONNECTOR_START_SSL
            = "Starting SSL connector '{}'";

    public static final String CONNECTOR_BINDING
            = "Binding '{}' to IP address '{}'";

    public static final String CONNECTOR_SSL
            = "Using SSL protocols '{}' for '{}'";

    /**
     * The slot right after "ciphers" has no space before it, so its argument must bring its own
     * leading space, or be empty, to read correctly; two more slots follow for the cipher list and
     * the connector.
     */
    public static final String CONNECTOR_SSL_DEFAULT_CIPHER
            = "Using SSL ciphers{} '{}' for '{}'";

    public static final String CONNECTOR_KEY_STORE
            = "Using '{}' keystore '{}' for '{}'";

    public static final String CONNECTOR_TRUST_STORE
            = "Using '{}' trust store ('{}') for '{}'";

    /**
     * Takes four arguments in order: connector, scheme, name, port.
     */
    public static final String CONNECTOR_PROXY
            = "Using proxy for '{}' connector: scheme '{}' for name '{}' on port '{}'";

    public static final String USING_CONFIGURATION
            = "Using {} configuration file '{}'";

    public static final String USING_SHUTDOWN
            = "Using port '{}' for server control";

    // STARTER

    static final String SERVER_START
            = "Starting server {}";

    static final String JVM_INFORMATION
            = "Application runs on 'JVM {}' ({}, {}) in folder '{}'";

    /**
     * The last slot follows the closing quote directly, like the cipher slot in
     * CONNECTOR_SSL_DEFAULT_CIPHER, so its argument must start with its own separator or be empty.
     */
    static final String PROCESS_INFORMATION
            = "Process '{}' started with id '{}' and user '{}'{}";

    /**
     * Takes six arguments. The free-memory share sits directly before a literal %, so it must be
     * passed as a bare number, for example 25 to read "(25%)".
     */
    static final String PLATFORM_INFORMATION
            = "Platform is '{}' (version '{}'; architecture '{}') with a total memory of {} and {} ({}%) free memory ";

    static final String INIT_ENVIRONMENT
            = "Initializing server environment {}";

    static final String USING_SERVER_BASE_PATH
            = "Using server base folder '{}'";

    static final String USING_RESTARTER_EXECUTABLE
            = "Using restarter executable '{}'";

    static final String USING_TEMP_PATH
            = "Using temporary work folder '{}'";

    static final String USING_SERVER_DATA_PATH
            = "Using server data folder '{}'";

    static final String USING_LOG_CONFIGURATION
            = "Using logging configuration file '{}'";

}
