/*
 * Gathers the program's fixed values in one place, so the rest of the code refers to names instead
 * of literals. Most fields are compile-time constants, so the compiler copies each value into any
 * class that reads it, and a changed value means rebuilding those classes too. A few fields are
 * filled from the running JVM when the class is first initialized: the debug switches, the line
 * separator and the paths joined with File.separator. Those stay fixed for the life of the
 * process. The class has no methods and no state beyond these fields.
 */
package net.mimefen.system;

import java.io.File;

/**
 * System constants
 */
public final class Constants {
    //-------------- PRODUCT INFORMATION --------------
    public static final int      PRODUCT_VERSION_MAIN = 10;
    public static final int      PRODUCT_VERSION_MINOR = 0;
    public static final int      PRODUCT_VERSION_SUB = 0;
    public static final String   PRODUCT_NAME = "mimeFen";
    public static final String   PRODUCT_WEBSITE = "https://www.vendor.example";

    //-------------- EXECUTABLE NAMES --------------
    public static final String   CONSOLE_EXECUTABLE = PRODUCT_NAME + ".exe";
    /**
     * Executable names are built from PRODUCT_NAME, e.g. mimeFen.service.exe, so renaming the
     * product renames all three.
     */
    public static final String   SERVICE_EXECUTABLE = PRODUCT_NAME + ".service.exe";
    public static final String   RESTARTER_EXECUTABLE = PRODUCT_NAME + ".restarter.exe";

    //-------------- DEBUG OPTIONS --------------
    public static final boolean  IS_DEBUG_DISABLE_CONTEXT = "true".equalsIgnoreCase(System.getProperty("mimefen.debug.disableContext"));
    public static final boolean  IS_DEBUG_OCR_DRAW_BOXES = "true".equalsIgnoreCase(System.getProperty("mimefen.debug.ocr.drawBoxes"));
    public static final boolean  IS_DEBUG_OCR_DRAW_TEXT = "true".equalsIgnoreCase(System.getProperty("mimefen.debug.ocr.drawText"));
    public static final boolean  IS_DEBUG_REDACT = "true".equalsIgnoreCase(System.getProperty("mimefen.debug.redact"));

    //-------------- CONFIG SYSTEM PROPERTIES --------------
    public static final String PROPERTY_MIMEFEN_FOLDER_SERVER = "mimefen.folder.server";
    public static final String PROPERTY_MIMEFEN_FOLDER_DATA = "mimefen.folder.data";
    public static final String PROPERTY_MIMEFEN_FOLDER_LOGS = "mimefen.folder.logs";

    //-------------- ALGORITHM STRINGS --------------
    public static final String HASH_ALGORITHM_SHA1 = "SHA1";
    public static final String HASH_ALGORITHM_SHA256 = "SHA256";
    public static final String KEY_ALGORITHM_RSA = "RSA";
    public static final String KEY_ALGORITHM_DSA = "DSA";
    public static final String KEY_ALGORITHM_EC = "EC";

    /**
     * Each signature name is hash, then "with", then key name, e.g. "SHA256" + "with" + "DSA"
     * gives "SHA256withDSA", the JCA naming pattern. SHA384 and SHA512 have no hash constant, so
     * their prefix is written out in full.
     */
    public static final String SIGNATURE_ALGORITHM_SHA1_WITH_DSA = HASH_ALGORITHM_SHA1 + "with" + KEY_ALGORITHM_DSA;
    public static final String SIGNATURE_ALGORITHM_SHA256_WITH_DSA = HASH_ALGORITHM_SHA256 + "with" + KEY_ALGORITHM_DSA;
    public static final String SIGNATURE_ALGORITHM_SHA384_WITH_DSA = "SHA384with" + KEY_ALGORITHM_DSA;
    public static final String SIGNATURE_ALGORITHM_SHA512_WITH_DSA = "SHA512with" + KEY_ALGORITHM_DSA;

    /**
     * "DSA" is appended to the EC key name, so "SHA256" + "with" + "EC" + "DSA" yields
     * "SHA256withECDSA".
     */
    public static final String SIGNATURE_ALGORITHM_SHA1_WITH_ECDSA = HASH_ALGORITHM_SHA1 + "with" + KEY_ALGORITHM_EC + "DSA";
    public static final String SIGNATURE_ALGORITHM_SHA256_WITH_ECDSA = HASH_ALGORITHM_SHA256 + "with" + KEY_ALGORITHM_EC + "DSA";
    public static final String SIGNATURE_ALGORITHM_SHA384_WITH_ECDSA = "SHA384with" + KEY_ALGORITHM_EC + "DSA";
    public static final String SIGNATURE_ALGORITHM_SHA512_WITH_ECDSA = "SHA512with" + KEY_ALGORITHM_EC + "DSA";

    public static final String SIGNATURE_ALGORITHM_SHA1_WITH_RSA = HASH_ALGORITHM_SHA1 + "with" + KEY_ALGORITHM_RSA;
    public static final String SIGNATURE_ALGORITHM_SHA256_WITH_RSA = HASH_ALGORITHM_SHA256 + "with" + KEY_ALGORITHM_RSA;
    public static final String SIGNATURE_ALGORITHM_SHA384_WITH_RSA = "SHA384with" + KEY_ALGORITHM_RSA;
    public static final String SIGNATURE_ALGORITHM_SHA512_WITH_RSA = "SHA512with" + KEY_ALGORITHM_RSA;

    /**
     * The Edwards-curve names carry no hash prefix because the algorithm fixes its own hash.
     */
    public static final String SIGNATURE_ALGORITHM_ED25519 = "Ed25519";
    public static final String SIGNATURE_ALGORITHM_ED448 = "Ed448";

    /**
     * Resolves to "SHA256withRSA".
     */
    public static final String SIGNATURE_ALGORITHM_DEFAULT = SIGNATURE_ALGORITHM_SHA256_WITH_RSA;

    //-------------- CERTIFICATE PROPERTIES --------------
    public static final String CERTIFICATE_ENCRYPTION_AES256_CBC = "AES-256-CBC";
    public static final String CERTIFICATE_ENCRYPTION_DES_ED3_CBC = "DES-EDE3-CBC";
    public static final String CERTIFICATE_ENCRYPTION_DEFAULT = CERTIFICATE_ENCRYPTION_DES_ED3_CBC;
    /**
     * Key sizes are in bits.
     */
    public static final int CERTIFICATE_ENCRYPTION_KEY_SIZE_1024 = 1024;
    public static final int CERTIFICATE_ENCRYPTION_KEY_SIZE_2048 = 2048;
    public static final int CERTIFICATE_ENCRYPTION_KEY_SIZE_4096 = 4096;
    public static final String GENERIC_CERTIFICATE_NAME = "Generic self-signed certificate";
    
    //-------------- PROVIDER --------------
    public static final String STORAGE_PROVIDER_NOOP_NAME = "NOOP";
    public static final String STORAGE_PROVIDER_LOCAL_NAME = "LOCAL";
    public static final String STORAGE_PROVIDER_REDIS_NAME = "REDIS";
    public static final String STORAGE_PROVIDER_MINIO_NAME = "MINIO";
    public static final String STORAGE_PROVIDER_SMB_NAME = "SMB";
    
    //-------------- DEFAULTS --------------

    public static final int MAX_LATENCY_DEFAULT = 3 * 60 * 1000;
    public static final int MAX_OFFICE_BRIDGE_RUNTIME_DEFAULT = 0;
    public static final int INSTANCES_DEFAULT = 2;
    public static final int QUEUE_SIZE_DEFAULT = 100;

    //-------------- FILES - NAMES --------------
    public static final String   FILE_NAME_LOG4J_CONFIG = "log4j2.xml";
    public static final String   FILE_NAME_START_LOG = "mimefen-start.log";
    public static final String   WEBSERVICE_VERSION_FILE = "version.txt";
    public static final String   FILE_TYPES_CONFIG_FILE = "filetypes.properties";
    public static final String   FILE_KEYSTORE = "keystore";
    public static final String   FILE_TRUSTSTORE = "truststore";
    public static final String   FILE_SSL = "ssl";
    public static final String   FILE_NAME_SECRET_KEY = "secret.key";
    public static final String   FILE_NAME_CLUSTER_PREFIX = "cluster";
    /**
     * Provider config names are this prefix plus a back-end suffix, e.g. "provider-" +
     * "file-local.json" = "provider-file-local.json". The suffix decides whether that provider's
     * file is JSON or YAML.
     */
    public static final String   FILE_NAME_PROVIDER_PREFIX = "provider-";
    public static final String   FILE_NAME_FILE_LOCAL_CONFIG = FILE_NAME_PROVIDER_PREFIX + "file-local.json";
    public static final String   FILE_NAME_DOCUMENT_REDIS_CONFIG = FILE_NAME_PROVIDER_PREFIX + "document-redis.yaml";
    public static final String   FILE_NAME_SESSION_REDIS_CONFIG = FILE_NAME_PROVIDER_PREFIX + "session-redis.yaml";
    public static final String   FILE_NAME_FILE_MINIO_CONFIG = FILE_NAME_PROVIDER_PREFIX + "file-minio.yaml";
    public static final String   FILE_NAME_FILE_SMB_CONFIG = FILE_NAME_PROVIDER_PREFIX + "file-smb.json";
    public static final String   FILE_NAME_FILE_AZURE_BLOB_CONFIG = FILE_NAME_PROVIDER_PREFIX + "file-azure-blob.yaml";
    /**
     * The cluster prefix has no trailing hyphen, so the suffix supplies one: "cluster" +
     * "-jgroups.xml" = "cluster-jgroups.xml".
     */
    public static final String   FILE_NAME_CLUSTER_JGROUPS_CONFIG = FILE_NAME_CLUSTER_PREFIX + "-jgroups.xml";

    public static final String OCR_LANGUAGE_FILE = "languages.xml";

    public static final String FILE_PKCS11_CONFIG = "pkcs11.cfg";
    /**
     * The Linux base path is absolute and the Linux home path is relative to the user's home
     * folder. The Windows names are relative, with no root, so they need a base folder in front of
     * them.
     */
    public static final String FONT_BASE_PATH_LINUX = "/usr/share/fonts";
    public static final String FONT_PATH_WINDOWS = "Fonts";
    public static final String FONT_HOME_PATH_LINUX = ".fonts";
    /**
     * Joined with File.separator at class initialization, so on Windows this is
     * "Microsoft\Windows\Fonts" and on other systems the parts are joined with "/". Because it is
     * not a compile-time constant, readers get the value at run time instead of a copied literal.
     */
    public static final String FONT_HOME_PATH_WINDOWS = "Microsoft" + File.separator + "Windows" + File.separator + "Fonts";
    /**
     * The delimiters match each OS's path-list separator: ":" on Linux, ";" on Windows.
     */
    public static final String FONT_PATH_DELIMITER_LINUX = ":";
    public static final String FONT_PATH_DELIMITER_WINDOWS = ";";
    public static final int FONT_PATH_MAX_LENGTH = 255;
    public static final String FONT_ARIAL_UNICODE_MS = "Arial Unicode MS";
    public static final String FONT_ARIAL = "Arial";
    public static final String FONT_GO_NOTO_CURRENT = "Go Noto Current";
    public static final String FONT_DEJA_VU_SANS = "DejaVu Sans";
    public static final String ICC_SUB_PATH = "Icc";
    /**
     * Also joined with File.separator, giving "system32\spool\drivers\color" on Windows.
     */
    public static final String ICC_SUB_PATH_WINDOWS_DEFAULT = "system32" + File.separator + "spool" + File.separator + "drivers" + File.separator + "color";

    //-------------- ENVIRONMENT KEYS --------------
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * The keys from os.name through user.home are JVM system property names. LOCALAPPDATA, windir
     * and SystemRoot are Windows environment variable names, which belong to the process
     * environment and not to the system properties.
     */
    public static final String ENV_OS_NAME = "os.name";
    public static final String ENV_OS_ARCHITECTURE = "os.arch";
    public static final String ENV_JAVA_VERSION = "java.version";
    public static final String ENV_JAVA_VENDOR = "java.vendor";
    public static final String ENV_JAVA_NAME = "java.vm.name";
    public static final String ENV_JAVA_HOME = "java.home";
    public static final String ENV_JAVA_IO_TEMP = "java.io.tmpdir";
    public static final String ENV_USER_DIR = "user.dir";
    public static final String ENV_USER_HOME = "user.home";
    public static final String ENV_LOCAL_APP_DATA = "LOCALAPPDATA";
    public static final String ENV_WINDOWS_DIR = "windir";
    public static final String ENV_SYSTEM_ROOT = "SystemRoot";

    //-------------- EXTENSIONS --------------
    public static final String   FILE_EXTENSION_TMP = ".tmp";
    public static final String   FILE_EXTENSION_PDF = ".pdf";
    public static final String   FILE_EXTENSION_TXT = ".txt";
    public static final String   FILE_EXTENSION_HTML = ".html";
    public static final String   FILE_EXTENSION_ZIP = ".zip";
    public static final String   FILE_EXTENSION_ICC = ".icc";
    public static final String   FILE_EXTENSION_ICM = ".icm";
    public static final String   FILE_EXTENSION_TIF = ".tif";
    public static final String   FILE_EXTENSION_HOCR = ".hocr";
    public static final String   FILE_EXTENSION_XSD  = ".xsd";
    public static final String   FILE_EXTENSION_MSG = ".msg";
    public static final String   FILE_EXTENSION_EML = ".eml";

    //-------------- KEY STORES --------------
    public static final String   KEYSTORE_SMART_CARD_DISPLAY_NAME = "Cryptographic Token";
    public static final String   KEYSTORE_WINDOWS_STORE_DISPLAY_NAME = "Windows Certificate Store";

    //-------------- LOGGING --------------
    public static final String LOG_TEMPLATE_WEBSERVICE_WITH_QUERY = "{} {}{}";
    public static final String LOG_TEMPLATE_WEBSERVICE = "{} {}";
    public static final String LOG_TEMPLATE_SESSION_INFO = "Session info: Id: {}, Valid: {}, User: {}, isAdmin: {}, isUser: {}, Roles: {}";

    //-------------- PORTAL --------------
    public static final String FILE_THEME_CSS = "theme.css";
    public static final String FILE_LOGO_PORTAL = "logo.png";
    public static final String FILE_BACKGROUND_PORTAL = "background.png";

    //-------------- PROXY HEADERS --------------
    public static final String HEADER_FIELD_X_FORWARDED_PROTO = "X-Forwarded-Proto";
    public static final String HEADER_FIELD_X_FORWARDED_HOST = "X-Forwarded-Host";
    public static final String HEADER_FIELD_X_FORWARDED_PORT = "X-Forwarded-Port";
}
