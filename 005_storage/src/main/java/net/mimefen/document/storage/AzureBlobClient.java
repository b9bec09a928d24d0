package net.mimefen.document.storage;

import com.azure.core.http.policy.ExponentialBackoffOptions;
import com.azure.core.http.policy.HttpLogDetailLevel;
import com.azure.core.http.policy.HttpLogOptions;
import com.azure.core.http.policy.RetryOptions;
import com.azure.identity.DefaultAzureCredential;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import net.mimefen.health.HealthState;
import net.mimefen.http.HTTPOptions;
import net.mimefen.result.ResultException;
import net.mimefen.server.status.HealthStatus;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure Blob Storage client with multiple authentication options:
 * <ul>
 * <li>SHARED_KEY: Authenticates using account name and account key (password field)</li>
 * <li>SAS_TOKEN: Authenticates using SAS token (password field)</li>
 * <li>CONNECTION_STRING: Authenticates using full connection string (password field)</li>
 * <li>DEFAULT_AZURE_CREDENTIAL: Uses DefaultAzureCredential for AAD/RBAC authentication</li>
 * </ul>
 */
public class AzureBlobClient extends FileStorageClient<BlobServiceClient, AzureHelperHttpClient, AzureBlobFileStorageSettings> {

    /**
     * Context for Azure Blob Storage client with isolated HTTP client
     */
    public record AzureBlobClientContext(@NotNull BlobServiceClient client, @NotNull AzureHelperHttpClient httpClient)
        implements ClientContext<BlobServiceClient, AzureHelperHttpClient> {

        /**
         * Returns the blob service client. http() and httpClient() both return the one HTTP client
         * held by this context.
         */
        @Override
        @NotNull
        public BlobServiceClient client() {
            return client;
        }

        @Override
        @NotNull
        public AzureHelperHttpClient http() {
            return httpClient;
        }

        /**
         * Closing the context closes only the isolated HTTP client; the BlobServiceClient itself
         * is not closed here.
         */
        @Override
        public void close() {
            httpClient.close();
        }

        /**
         * Gets the HTTP client for this context
         *
         * @return The AzureHelperHttpClient
         */
        @NotNull
        public AzureHelperHttpClient httpClient() {
            return httpClient;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureBlobClient.class);

    private final String containerName;

    /**
     * Constructor
     *
     * @param azureBlobFileStorageSettings Azure Blob client settings
     * @param initHealthStatusLogger       Initialize health status logger
     * @throws Exception If the client could not be created
     */
    protected AzureBlobClient(@NotNull final AzureBlobFileStorageSettings azureBlobFileStorageSettings,
                              final boolean initHealthStatusLogger) throws Exception {
        // createClient is static because it has to run before the superclass constructor has
        // returned.
        super(createClient(azureBlobFileStorageSettings), azureBlobFileStorageSettings);
        containerName = azureBlobFileStorageSettings.getContainerName();
        // Runs only after containerName is assigned, so the first check sees the configured name.
        // An empty name gives a DOWN status, not an exception.
        initHealthStatus(checkHealthState(getClient(), containerName, getEndpoint().toString()));
        if (initHealthStatusLogger) {
            // The lambda calls getClient() and getEndpoint() again on every run, so each check
            // uses whatever client the superclass currently holds.
            startHealthLogger(() -> checkHealthState(getClient(), containerName, getEndpoint().toString()));
        }
    }

    /**
     * Creates a new Azure Blob Storage client with isolated HTTP client based on the authentication type
     *
     * @param settings Azure Blob Storage settings for client configuration
     * @return {@link AzureBlobClientContext} containing the BlobServiceClient and HTTP client
     * @throws Exception If the client creation fails
     */
    @NotNull
    private static AzureBlobClientContext createClient(@NotNull final AzureBlobFileStorageSettings settings) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initialize Azure Blob Storage Client with authentication type: {}", settings.getAuthenticationType());
        }

        // Create isolated HTTP client with AzureHelperHttpClient for connection pool isolation
        final AzureHelperHttpClient httpClient;
        // Every call builds its own HTTP client, so each context has its own connection pool. The
        // caller owns it and closes it through the context.
        try {
            httpClient = new AzureHelperHttpClient(HTTPOptions.createInstance());
        } catch (final ResultException ex) {
            // A ResultException is wrapped so that callers of createClient see a plain
            // IOException.
            throw new IOException(ex);
        }

        // Configure retry policy
        final ExponentialBackoffOptions backoffOptions = new ExponentialBackoffOptions()
            .setMaxRetries(3)
            .setBaseDelay(Duration.ofSeconds(1))
            .setMaxDelay(Duration.ofSeconds(16));
        // Each request gets at most four attempts: one initial try plus three retries.
        final RetryOptions retryOptions = new RetryOptions(backoffOptions);

        // Configure HTTP logging
        final HttpLogOptions httpLogOptions = new HttpLogOptions();
        // Passing false leaves the SDK's header redaction in place.
        httpLogOptions.disableRedactedHeaderLogging(false);
        // Request and response bodies and headers are logged only while this class's logger is at
        // debug level. Otherwise the SDK logs no HTTP traffic.
        httpLogOptions.setLogLevel(LOGGER.isDebugEnabled() ? HttpLogDetailLevel.BODY_AND_HEADERS : HttpLogDetailLevel.NONE);

        // All authentication types share the same HTTP client, logging and retry settings.
        final BlobServiceClientBuilder clientBuilder = new BlobServiceClientBuilder()
            .httpClient(httpClient)
            .httpLogOptions(httpLogOptions)
            .retryOptions(retryOptions);

        // The default branch handles SHARED_KEY and any other value of the authentication type.
        switch (settings.getAuthenticationType()) {
            case SAS_TOKEN -> {
                // SAS token authentication (uses password field)
                if (settings.getPassword().isEmpty()) {
                    throw new IOException("SAS token (password field) cannot be empty when using SAS token authentication");
                }
                // The token is checked before the URL, so when both are empty the token error is
                // the one reported.
                if (settings.getUrl().isEmpty()) {
                    throw new IOException("Azure storage endpoint url cannot be empty");
                }
                clientBuilder
                    .endpoint(settings.getUrl())
                    .sasToken(settings.getPassword());
            }
            // The connection string carries the endpoint itself, so the URL setting is neither
            // checked nor used.
            case CONNECTION_STRING -> {
                // Connection string authentication (uses password field)
                if (settings.getPassword().isEmpty()) {
                    throw new IOException("Connection string (password field) cannot be empty when using connection string authentication");
                }
                clientBuilder.connectionString(settings.getPassword());
            }
            // The password setting is ignored here. Each createClient call builds a new
            // credential, so isolated clients do not share one.
            case DEFAULT_AZURE_CREDENTIAL -> {
                // Use DefaultAzureCredential for AAD/RBAC authentication
                // Requires url configuration
                if (settings.getUrl().isEmpty()) {
                    throw new IOException("Azure storage endpoint url cannot be empty when using default Azure credential authentication");
                }
                DefaultAzureCredential defaultCredential = new DefaultAzureCredentialBuilder().build();
                clientBuilder
                    .endpoint(settings.getUrl())
                    .credential(defaultCredential);
            }
            default -> {
                // Account key authentication (uses password field)
                if (settings.getPassword().isEmpty()) {
                    throw new IOException("Account key (password field) cannot be empty when using SHARED_KEY authentication");
                }
                if (settings.getUrl().isEmpty()) {
                    throw new IOException("Azure storage endpoint url cannot be empty");
                }
                // Build connection string from account name and key and endpoint
                String connectionString = buildConnectionString(settings.getUrl(), settings.getPassword());
                clientBuilder.connectionString(connectionString);
            }
        }

        return new AzureBlobClientContext(clientBuilder.buildClient(), httpClient);
    }

    /**
     * Builds an Azure Storage connection string from URL and account key.
     * <p>
     * The URL can either contain the account name in the path (e.g., http://host:port/accountname)
     * or use standard Azure Blob Storage URL format (e.g., https://accountname.blob.core.windows.net).
     * </p>
     *
     * @param url        Azure storage URL
     * @param accountKey Account key
     * @return Connection string
     * @throws IOException if the URL format is invalid
     */
    @NotNull
    private static String buildConnectionString(@NotNull final String url, @NotNull final String accountKey) throws IOException {
        try {
            URI uri = new URI(url);
            String protocol = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            // The account name is resolved before the endpoint is assembled. A URL with neither
            // form fails here with an IOException.
            String accountName = getAccountName(url, uri, host);

            String blobEndpoint = protocol + "://" + host;
            if (port > 0 && port != 80 && port != 443) {
                blobEndpoint += ":" + port;
            }
            // Only an account name taken from the path belongs in the endpoint's path.
            if (!host.startsWith(accountName + ".blob.core.windows.net")) {
                blobEndpoint += "/" + accountName;
            }

            return String.format(
                "DefaultEndpointsProtocol=%s;AccountName=%s;AccountKey=%s;BlobEndpoint=%s;",
                protocol, accountName, accountKey, blobEndpoint
            );
        } catch (URISyntaxException ex) {
            // A syntax error is rethrown as an IOException with the offending URL in the message.
            throw new IOException("Invalid URL format: " + url, ex);
        }
    }

    @NotNull
    private static String getAccountName(@NotNull String url, URI uri, String host) throws IOException {
        // Try to extract account name from URL path first (e.g., http://host:port/accountname)
        String path = uri.getPath();
        String accountName;
        // The path takes precedence over the host. A path of "" or "/" falls through to the host
        // check.
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            // Example: "/account1/" gives "account1". Only one trailing slash is removed, and
            // "/a/b" stays "a/b".
            accountName = path.startsWith("/") ? path.substring(1) : path;
            // Remove trailing slash if present
            if (accountName.endsWith("/")) {
                accountName = accountName.substring(0, accountName.length() - 1);
            }
        } else if (host != null && host.contains(".blob.core.windows.net")) {
            // Fallback: Extract account name from hostname (e.g., accountname.blob.core.windows.net)
            accountName = host.substring(0, host.indexOf(".blob.core.windows.net"));
        } else {
            throw new IOException("Unable to extract account name from URL: " + url
                + ". Expected format: 'http://host:port/accountname' or 'https://accountname.blob.core.windows.net'");
        }
        return accountName;
    }

    /**
     * Creates an isolated Azure Blob Storage client with a new HTTP client instance.
     * <p>
     * The returned context provides access to both BlobServiceClient and the underlying HTTP client.
     * </p>
     *
     * @return New isolated AzureBlobClient context with BlobServiceClient and HTTP client
     * @throws Exception If the client cannot be created
     */
    @Override
    @NotNull
    protected AzureBlobClientContext createIsolatedClient() throws Exception {
        // Every call creates a new HTTP client and a new BlobServiceClient from the same settings.
        return createClient(getSettings());
    }

    public @NotNull String getContainerName() {
        return containerName;
    }

    @Override
    @NotNull
    public String getName() {
        return "AZURE_BLOB";
    }

    @Override
    public void disconnect() {
        final var httpClient = getHttpClient();
        // The null check skips a missing HTTP client.
        if (httpClient != null) {
            httpClient.close();
        }
    }

    /**
     * Checks the health state of the Azure Blob Storage client
     *
     * @param client    BlobServiceClient to use for health check
     * @param container Container name
     * @param endpoint  Azure endpoint URL
     * @return Health status
     */
    @NotNull
    private HealthStatus checkHealthState(@NotNull final BlobServiceClient client,
                                          @NotNull final String container,
                                          @NotNull final String endpoint) {
        // Checked first so that no request reaches the service during shutdown.
        if (isShuttingDown()) {
            final HealthStatus result = HealthStatus.createDown("Shutting down");
            setHealthState(result);
            return result;
        }
        // An empty container name is reported as DOWN without contacting the service.
        if (container.isEmpty()) {
            final HealthStatus result = HealthStatus.createDown("No container name set");
            setHealthState(result);
            return result;
        }
        try {
            // Simple health check - getting service properties
            client.getProperties();
            final HealthStatus result = HealthStatus.create(HealthState.UP,
                "Connection to '" + endpoint + "' (container name '" + container + "') established");
            setHealthState(result);
            return result;
        } catch (final Exception ex) {
            final Throwable root = getRootCause(ex);
            // The root cause message is appended in parentheses. The fallback text below is used
            // only when the combined message is empty.
            String exMsg = StringUtils.defaultString(ex.getMessage()) + (root != null ? " (" + root.getMessage() + ")" : "");
            final HealthStatus result = HealthStatus
                .createDown(exMsg.isEmpty() ? "Connection to '" + endpoint + "' (bucket '" + container + "') not possible" : exMsg);
            setHealthState(result);
            return result;
        }
    }

}
