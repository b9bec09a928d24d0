package net.mimefen.document.storage;

import io.minio.BucketExistsArgs;
import io.minio.MinioClient;
import io.minio.http.HttpUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import net.mimefen.health.HealthState;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.utils.threads.ExecutorShutdownHelper;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.internal.concurrent.TaskRunner;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnvironmentRoot(prefix = "mimefen.minio.client")
public class MinIOClient extends FileStorageClient<MinioClient, OkHttpClient, MinIOFileStorageSettings> {

    private final HttpClient httpClient = initHttpClient();

    @Nullable
    private final HttpRequest httpRequest = initHttpRequest();

    /**
     * In milliseconds, as passed with TimeUnit.MILLISECONDS at shutdown.
     */
    @Environment(name = "shutdown.timeout")
    private int shutdownTimeout = 20_000;
    private final String bucketName;
    /**
     * Defaults to 5 MiB, which is 5,242,880 bytes.
     */
    @Environment(name = "part.size")
    private int httpTransmitPartSize = 5 * 1024 * 1024;

    public record MinIOClientContext(@NotNull MinioClient client, @NotNull OkHttpClient okHttp) implements
            FileStorageClient.ClientContext<MinioClient, OkHttpClient> {

        @Override
        public @NotNull OkHttpClient http() {
            return okHttp();
        }

        /**
         * The OkHttpClient is not released here. The default client's pool and dispatcher are shut
         * down in disconnect.
         */
        public void close() throws Exception {
            // nothing to release
        }

    }

    protected MinIOClient(@NotNull MinIOFileStorageSettings fileStorageSettings, boolean initHealthStatusLogger) throws Exception {
        // The default pooled client is created here, before the health check below uses it.
        super(createClient(true, fileStorageSettings), fileStorageSettings);
        EnvironmentReader.forInstance(this).withLogger(LOGGER).scan();
        // name can contain upper-case characters (but it's not allowed in domain names)
        bucketName = fileStorageSettings.getBucketName().toLowerCase().trim();
        // init health state
        initHealthStatus(checkHealthState(getClient(), bucketName, getEndpoint().toString()));
        // if health state logger shall be initialized
        if (initHealthStatusLogger) {
            // start health state logger
            startHealthLogger(() -> checkHealthState(getClient(), bucketName, getEndpoint().toString()));
        }
    }

    /**
     * With defaultClient true, the client pools up to 50 idle connections and limits a call to 15
     * seconds. With false, it keeps no idle connections, never retries, and allows a call up to 10
     * minutes.
     */
    private static MinIOClientContext createClient(boolean defaultClient, @NotNull MinIOFileStorageSettings fileStorageSettings) {
        // init OKHttp client
        OkHttpClient okHttpClient;
        if (defaultClient) {
            // create connection pool keeping up to 50 idle connections for 5 minutes
            ConnectionPool connectionPool = new ConnectionPool(50, 5 * 60 * 1_000, TimeUnit.MILLISECONDS);
            // build OKHttp client with timeouts
            okHttpClient = new OkHttpClient.Builder().connectTimeout(Duration.ofSeconds(5))
                    .readTimeout(Duration.ofSeconds(10))
                    .writeTimeout(Duration.ofSeconds(10))
                    .callTimeout(Duration.ofSeconds(15))
                    .retryOnConnectionFailure(true)
                    .pingInterval(Duration.ofSeconds(0))
                    .connectionPool(connectionPool)
                    .build();
        } else {
            // create low-throughput connection pool without any idle connections
            ConnectionPool connectionPool = new ConnectionPool(0, 1_000, TimeUnit.MILLISECONDS);
            // no retry on connection failure, long timeouts, no ping interval and low-throughput connection pool
            okHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .callTimeout(10, TimeUnit.MINUTES)
                    .retryOnConnectionFailure(false)
                    .pingInterval(Duration.ofSeconds(0))
                    .connectionPool(connectionPool)
                    .build();
        }
        // read certificate file if it exists (from environment variable SSL_CERT_FILE)
        okHttpClient = readCertificateFile(okHttpClient);
        // build MinIO client
        MinioClient.Builder builder = MinioClient.builder()
                .endpoint(fileStorageSettings.getUrl())
                .credentials(fileStorageSettings.getUsername(), fileStorageSettings.getPassword())
                .httpClient(okHttpClient);
        // read region parameter
        String region = (String) fileStorageSettings.getSettings().get("region");
        // if region set
        if (StringUtils.isNoneEmpty(region)) {
            // set region in builder
            builder.region(region);
        }
        // return MinIO client
        return new MinIOClientContext(builder.build(), okHttpClient);
    }

    /**
     * Returns the client unchanged when SSL_CERT_FILE is unset or empty. Any read failure becomes
     * a RuntimeException naming the file, which makes client creation fail.
     */
    private static @NotNull OkHttpClient readCertificateFile(@NotNull OkHttpClient okHttpClient) {
        // check, whether certificate file shall be read
        String filename = System.getenv("SSL_CERT_FILE");
        // if a certificate file is set
        if ((filename != null) && (!filename.isEmpty())) {
            // try to enable external certificate file
            try {
                return HttpUtils.enableExternalCertificates(okHttpClient, filename);
            } catch (Exception ex) {
                throw new RuntimeException("The certificate file '" + filename + "' set via the environment variable 'SSL_CERT_FILE' cannot be read.");
            }
        }
        // return given client (no changes)
        return okHttpClient;
    }

    /**
     * Each call builds a new OkHttpClient with its own connection pool, separate from the default
     * client.
     */
    @Override
    protected @NotNull MinIOClientContext createIsolatedClient() {
        return createClient(false, getSettings());
    }

    /**
     * Prefers HTTP/2 and falls back to HTTP/1.1 when the server does not support it. Redirects are
     * followed, except from https to http.
     */
    private HttpClient initHttpClient() {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * An endpoint that cannot form a URI marks the storage DOWN directly and yields null instead
     * of throwing.
     */
    private @Nullable HttpRequest initHttpRequest() {
        try {
            URI uri = URI.create("http://" + getEndpoint().getHost() + ":" + getEndpoint().getPort() + "/minio/health/live");
            return HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .build();
        } catch (Exception ex) {
            healthStatus = HealthStatus.create(HealthState.DOWN, "MinIO file storage status 'configuration is invalid'");
            return null;
        }
    }

    public @NotNull String getBucketName() {
        return bucketName;
    }

    public @NotNull String getName() {
        return "MINIO";
    }

    /**
     * Never throws. Every failure is mapped to DOWN, and only status 200 counts as UP. A missing
     * request returns the cached state unchanged.
     */
    public @NotNull HealthStatus readHealthEndpoint() {
        try {
            // if HTTP request is invalid
            if (httpRequest == null) {
                // return predefined health state
                return getHealthState();
            }
            // send HTTP request
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // get status code
            int status = response.statusCode();
            // if it's HTTP OK
            if (status == 200) {
                // it's up
                setHealthState(HealthStatus.createUp());
            } else {
                // otherwise, it's down
                setHealthState(HealthStatus.create(HealthState.DOWN, "MinIO file storage status 'HTTP response code " + status + "'"));
            }
            // return health state
            return getHealthState();
        } catch (IOException ex) {
            // MinIO is down (IO error occurred)
            setHealthState(HealthStatus.create(HealthState.DOWN, "MinIO file storage status 'connection lost'"));
            // return health state
            return getHealthState();
        } catch (Exception ex) {
            // MinIO is down (other error)
            setHealthState(HealthStatus.create(HealthState.DOWN, "MinIO file storage status '" + ex.getMessage() + "'"));
            // return health state
            return getHealthState();
        }
    }

    public int getHttpTransmitPartSize() {
        return httpTransmitPartSize;
    }

    /**
     * TaskRunner.INSTANCE is static, so its executor is shared by every OkHttp client in the JVM.
     * Any failure, including a backend of another type, is ignored.
     */
    private void shutdownTaskRunnerIfPossible() {
        try {
            // if the task runner uses the real backend
            if (TaskRunner.INSTANCE.getBackend() instanceof TaskRunner.RealBackend realBackend) {
                // disable accepting new tasks and stop shut down process if all tasks of this executor are completed
                ExecutorShutdownHelper.shutdown(realBackend.getExecutor(), getName() + "(TaskRunner)", shutdownTimeout, TimeUnit.MILLISECONDS, true);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Each close is wrapped separately, so one failure does not skip the other. The pool eviction
     * and executor shutdowns in finally run last, after both closes.
     */
    public void disconnect() {
        try {
            // close the HTTP client
            try {
                // HttpClient is AutoCloseable from Java 21 on; Java 17 has nothing to close
                if (httpClient instanceof AutoCloseable closeable) {
                    closeable.close();
                }
            } catch (Exception ex) {
                // ignore
            }
            // close the client connection
            try {
                getClient().close();
            } catch (Exception e) {
                // ignore
            }
        } finally {
            // evict all
            getHttpClient().connectionPool().evictAll();
            // disable accepting new tasks and stop shut down process if all tasks of this executor are completed
            ExecutorShutdownHelper.shutdown(getHttpClient().dispatcher().executorService(), getName() + "(HTTP)", shutdownTimeout, TimeUnit.MILLISECONDS, false);
            // shut down task runner if possible
            shutdownTaskRunnerIfPossible();
        }
    }


    /**
     * Every branch stores its status through setHealthState before returning it, so the cached
     * state always matches the returned state.
     */
    private @NotNull HealthStatus checkHealthState(@NotNull MinioClient client, @NotNull String bucketName, @NotNull String endpoint) {
        // if shutting down
        if (isShuttingDown()) {
            // pre-condition check to prevent shutdown issues
            HealthStatus healthStatus = HealthStatus.createDown("Shutting down");
            // set cached status
            setHealthState(healthStatus);
            // return health state info
            return healthStatus;
        }
        // if no bucket name was set
        if (bucketName.isEmpty()) {
            // file storage configuration is not complete
            HealthStatus healthStatus = HealthStatus.createDown("No bucket name set");
            // set cached status
            setHealthState(healthStatus);
            // return health state info
            return healthStatus;
        }
        // The result of bucketExists is discarded. Any answer from the server counts as UP, even
        // for a missing bucket. Only an exception leads to DOWN.
        try {
            // get response
            client.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            // if no exception occurred, everything is fine
            HealthStatus healthStatus = HealthStatus.create(HealthState.UP, "Connection to '" + endpoint + "' (bucket '" + bucketName + "') established");
            // set cached status
            setHealthState(healthStatus);
            // return health state info
            return healthStatus;
        } catch (SSLException ex) {
            // SSL error occurred
            HealthStatus healthStatus = HealthStatus.createDown("Connection to '" + endpoint + "' (bucket '" + bucketName + "') could not be established due to an SSL error: " + ex.getMessage());
            // set cached status
            setHealthState(healthStatus);
            // return health state info
            return healthStatus;
        } catch (Exception ex) {
            // should happen if no connection is possible
            // get root cause
            Throwable rootCause = getRootCause(ex);
            // build error message
            String message = StringUtils.defaultString(ex.getMessage()) + (rootCause != null ? " (" + rootCause.getMessage() + ")" : "");
            // default message if no message is available
            message = (message.isEmpty() ? "Connection to '" + endpoint + "' (bucket '" + bucketName + "') not possible" : message);
            // create health state info
            HealthStatus healthStatus = HealthStatus.createDown(message);
            // set cached status
            setHealthState(healthStatus);
            // return health state info
            return healthStatus;
        }
    }

}
