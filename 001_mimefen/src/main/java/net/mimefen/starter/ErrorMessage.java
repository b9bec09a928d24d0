/*
 * Collects as string constants the error and warning texts for server start-up, connectors, the
 * shutdown port, configuration files, working directories and the JDBC, LDAP, XML and AzureAD user
 * realms. Each '{}' is a positional slot, so a caller must supply exactly one argument per slot,
 * in order. Constants without a slot are complete texts and take no arguments.
 */
package net.mimefen.starter;

/**
 * Error messages.
 */
@SuppressWarnings("unused")
public final class ErrorMessage {

    public static final String UNKNOWN_EXCEPTION
            = "Unknown exception";

    public static final String UNABLE_TO_DELETE_PATH
            = "Unable to delete directory '{}'";

    public static final String PATH_IS_NOT_A_DIRECTORY
            = "The path '{}' is not a directory";

    public static final String UNABLE_TO_FIND_PATH
            = "Directory '{}' does not exist";

    /**
     * Unlike UNABLE_TO_FIND_PATH, this text also reports that creating the missing directory
     * failed; both take the directory path as their only argument.
     */
    public static final String UNABLE_TO_FIND_PATH_RECREATE
            = "Directory '{}' does not exist. Unable to create the directory.";

    public static final String JDBC_REALM_INVALID_DRIVER_NAME
            = "Unable to find driver name '{}'";

    public static final String JDBC_REALM_INVALID_CONNECTION_URL
            = "Unable to connect to users database with URL '{}'";

    public static final String JDBC_REALM_INVALID_DATABASE_SETTINGS
            = "Unable to execute SQL request on the database '{}'";

    public static final String LDAP_REALM_EXCEPTION
            = "Unable to connect to LDAP at '{}'";

    public static final String JDBC_REALM_SELECT_ERROR
            = "Unable to get users from the database '{}'";

    public static final String JDBC_REALM_ALL_OK
            = "Using JDBC realm database '{}'";

    public static final String LDAP_REALM_ALL_OK
            = "Using LDAP realm database '{}'";

    /**
     * XML_REALM_ALL_OK, AZURE_UNABLE_TO_CONNECT and UNKNOWN_EXCEPTION have no slot, so any
     * argument passed with them has nowhere to go.
     */
    public static final String XML_REALM_ALL_OK
            = "Using XML realm database";

    /**
     * Takes three arguments in the order authority, client id, scope; passing (a, b, c) reads
     * "authority 'a', client id 'b' and scope 'c'".
     */
    public static final String AZURE_AD_REALM_ALL_OK
            = "Using AzureAD realm with authority '{}', client id '{}' and scope '{}'";

    public static final String AZURE_UNABLE_TO_CONNECT
            = "Unable to connect to AzureAD realm";

    public static final String UNABLE_TO_START_CONNECTORS
            = "Unable to start server, because no connectors are available";

    public static final String SHUTDOWN_PORT_IN_USE
            = "Unable to start server, because the shutdown port '{}' is in use";

    public static final String NO_CONNECTORS
            = "Unable to start the server, because there are no connectors available";

    public static final String CONNECTOR_FAILED_TO_START
            = "Unable to start the server, because the connector '{}' failed to start";

    public static final String UNABLE_TO_LOAD_CONFIG
            = "Unable to load the configuration file '{}'";

    /**
     * Has no slot, because the case it describes is a missing file name, so there is no name to
     * insert; CANT_WRITE_CONFIG is the variant that shows the file.
     */
    public static final String UNABLE_TO_SAVE_CONFIG
            = "The configuration file cannot be saved because no file name is defined";

    public static final String CANT_WRITE_CONFIG
            = "The configuration file '{}' is not writable, maybe the file or folder is write-protected";

    public static final String UNABLE_TO_CREATE_USERS_FILE
            = "Unable to create default users file";

    // STARTER

    static final String UNABLE_TO_START_SERVER
            = "Unable to start the server";

    /**
     * This constant and the one above are package-private, so only net.mimefen.starter can use
     * them.
     */
    static final String UNABLE_TO_GET_CHARACTER_ENCODING
            = "Unable to get character encoding";

    /**
     * Takes the current encoding first and the default encoding second.
     */
    static final String CHARACTER_ENCODING
            = "Current character encoding: {} (Default: {})";

    /**
     * Has three slots, filled in order with the language, the country and the time zone.
     */
    static final String DEFAULT_LANGUAGE
            = "Current locale settings: Language: {} - Country: {} - Time zone: {}";

    static final String UNABLE_TO_GET_JVM_INFORMATION
            = "Unable to get information about the JVM";

}
