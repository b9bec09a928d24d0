/*
 * Base class for clients of a remote file storage. Subclasses supply the default client context, a
 * name, creation of isolated clients and disconnect, and this class runs their operations inside a
 * retry loop. execute reuses the default client for each try, while executeStreaming opens and
 * closes an isolated client around every try. Both retry only when an IOException appears in the
 * cause chain, pausing as the RetryConfig delay says. A volatile health status is shared between
 * callers, subclasses and the optional health logger thread, and signalShutdown stops that thread
 * and prevents a later start.
 */
package net.mimefen.document.storage;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.mimefen.health.HealthState;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.utils.retry.RetryConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of a remote file storage. It holds the default client with its HTTP client, the settings
 * it was built from and the last known health state, and runs operations with retries.
 *
 * @param <T_CLIENT>   type of the storage client
 * @param <T_HTTP>     type of the HTTP client used by the storage client
 * @param <T_SETTINGS> type of the settings
 */
public abstract class FileStorageClient<T_CLIENT, T_HTTP, T_SETTINGS extends FileStorageSettings>
        implements StorageClient<T_CLIENT> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(FileStorageClient.class);

    /**
     * Pause between two runs of the health logger in seconds.
     */
    private static final long HEALTH_LOGGER_INTERVAL = 30;

    /**
     * A storage client together with its HTTP client. Closing the context releases what the
     * context owns.
     *
     * @param <C> type of the storage client
     * @param <H> type of the HTTP client
     */
    public interface ClientContext<C, H> extends AutoCloseable {

        @NotNull
        C client();

        @NotNull
        H http();

        @Override
        void close() throws Exception;
    }

    /**
     * An operation on a storage client that may read or write a stream.
     *
     * @param <C> type of the storage client
     * @param <R> type of the result
     */
    @FunctionalInterface
    public interface StreamingOperation<C, R> {
        R apply(@NotNull C client) throws Exception;
    }

    /**
     * Default client context, handed out in parts by getClient and getHttpClient; this class never
     * closes it.
     */
    private final ClientContext<T_CLIENT, T_HTTP> clientContext;

    private final T_SETTINGS settings;

    /**
     * Set once by signalShutdown and never cleared; startHealthLogger checks it so that no logger
     * starts after shutdown.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Last known health state
     */
    protected volatile HealthStatus healthStatus = HealthStatus.createDown("Not checked yet");

    /**
     * Created lazily by startHealthLogger and guarded by this object's monitor, which
     * signalShutdown also takes.
     */
    private ScheduledExecutorService healthLogger;

    /**
     * @param clientContext the default client
     * @param settings      settings the client was built from
     */
    protected FileStorageClient(@NotNull ClientContext<T_CLIENT, T_HTTP> clientContext, @NotNull T_SETTINGS settings) {
        this.clientContext = clientContext;
        this.settings = settings;
    }

    /**
     * @return name of the storage, e.g. for log messages
     */
    @NotNull
    public abstract String getName();

    /**
     * Releases the default client and its HTTP client.
     */
    public abstract void disconnect();

    /**
     * Creates a client of its own for one operation, which the caller closes.
     *
     * @return new client context
     * @throws Exception the client cannot be created
     */
    @NotNull
    protected abstract ClientContext<T_CLIENT, T_HTTP> createIsolatedClient() throws Exception;

    @NotNull
    public T_CLIENT getClient() {
        return clientContext.client();
    }

    @NotNull
    public T_HTTP getHttpClient() {
        return clientContext.http();
    }

    @NotNull
    public T_SETTINGS getSettings() {
        return settings;
    }

    /**
     * @return the url of the settings as URI
     */
    @NotNull
    public URI getEndpoint() {
        // Parsed on every call; URI.create throws IllegalArgumentException for a malformed url.
        return URI.create(settings.getUrl());
    }

    protected void initHealthStatus(@NotNull HealthStatus healthStatus) {
        this.healthStatus = healthStatus;
    }

    @NotNull
    public HealthStatus getHealthState() {
        return healthStatus;
    }

    public void setHealthState(@NotNull HealthStatus healthStatus) {
        this.healthStatus = healthStatus;
    }

    @Override
    public boolean isDown() {
        // Only DOWN counts; every other state makes this false.
        return healthStatus.getState() == HealthState.DOWN;
    }

    public boolean isShuttingDown() {
        return shuttingDown.get();
    }

    /**
     * Checks the health periodically in a daemon thread and logs each change of the state. It
     * stops when the shutdown is signalled.
     *
     * @param healthCheck check that returns (and stores) the current state
     */
    protected synchronized void startHealthLogger(@NotNull Supplier<HealthStatus> healthCheck) {
        // Both methods are synchronized, so at most one logger is started and none after shutdown.
        if (healthLogger != null || isShuttingDown()) {
            return;
        }
        // A daemon thread named after the storage, so it never keeps the JVM alive.
        healthLogger = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, getName() + "-health-logger");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the interval counts from the end of one check to the start of the
        // next, so checks never overlap; the first check comes one interval after the start.
        healthLogger.scheduleWithFixedDelay(() -> {
            // The whole check runs inside try, because an exception escaping a scheduled task
            // would suppress every later run.
            try {
                // The state is read before the check runs, because the check stores the new state
                // in healthStatus; only a change is logged, UP at info and any other state at
                // warn.
                HealthState previous = healthStatus.getState();
                HealthStatus current = healthCheck.get();
                if (current.getState() != previous) {
                    if (current.getState() == HealthState.UP) {
                        LOGGER.info("{}: {}", getName(), current);
                    } else {
                        LOGGER.warn("{}: {}", getName(), current);
                    }
                }
            } catch (Exception ex) {
                LOGGER.warn("{}: Health check failed: {}", getName(), ex.getMessage());
            }
        }, HEALTH_LOGGER_INTERVAL, HEALTH_LOGGER_INTERVAL, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void signalShutdown() {
        shuttingDown.set(true);
        if (healthLogger != null) {
            // shutdownNow interrupts a check in progress; healthLogger stays set, which also
            // blocks a restart.
            healthLogger.shutdownNow();
        }
    }

    /**
     * @param throwable exception
     * @return the innermost cause, or null if the exception has no cause
     */
    @Nullable
    protected Throwable getRootCause(@NotNull Throwable throwable) {
        // An exception without a cause gives null, never itself; for A caused by B caused by C,
        // the result is C.
        Throwable cause = throwable.getCause();
        if (cause == null) {
            return null;
        }
        // The self-reference test stops at a cause that names itself, so the loop always ends on
        // such chains.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * Runs an operation on the default client, with retries.
     *
     * @param operation   operation
     * @param retryConfig tries and pauses
     * @return result of the operation
     * @throws Exception the failure of the last try
     */
    public <T> T execute(@NotNull Callable<T> operation, @NotNull RetryConfig retryConfig) throws Exception {
        // Every try calls the operation again, on the same default client.
        return retry(operation, retryConfig);
    }

    /**
     * Runs a stream operation with retries. Each try gets a new isolated client, closed after the
     * try, so a broken connection of one try is not reused by the next.
     *
     * @param operation   operation on the isolated client
     * @param retryConfig tries and pauses
     * @return result of the operation
     * @throws Exception the failure of the last try
     */
    public <R> R executeStreaming(@NotNull StreamingOperation<T_CLIENT, R> operation, @NotNull RetryConfig retryConfig) throws Exception {
        return retry(() -> {
            // try-with-resources closes the isolated client after each try, even when the
            // operation throws; a failure in close alone is thrown and is retried only if its
            // chain holds an IOException.
            try (ClientContext<T_CLIENT, T_HTTP> context = createIsolatedClient()) {
                return operation.apply(context.client());
            }
        }, retryConfig);
    }

    /**
     * Only I/O failures are tried again. Any other failure means the storage answered, and a new
     * try would get the same answer, so it is thrown at once.
     */
    private <R> R retry(@NotNull Callable<R> operation, @NotNull RetryConfig retryConfig) throws Exception {
        // An attempt count of zero or less still gives one try.
        int attempts = Math.max(1, retryConfig.attempts());
        // Tries count from 1; with 3 attempts, tries 1 and 2 may each be followed by a pause, and
        // a failure of try 3 is thrown.
        for (int attempt = 1; ; attempt++) {
            try {
                return operation.call();
            } catch (Exception ex) {
                // On the last try, or for a failure that is not I/O, this try's exception is
                // thrown unchanged.
                if (attempt >= attempts || !isIOFailure(ex)) {
                    throw ex;
                }
                // The pause depends on the number of the try that failed.
                long delay = retryConfig.delay().getDelay(attempt);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{}: Try {} of {} failed, next try in {} ms: {}", getName(), attempt, attempts, delay, ex.getMessage());
                }
                try {
                    // If interrupted while waiting, the interrupt flag is restored and this try's
                    // failure is thrown, ending the retries.
                    Thread.sleep(delay);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    throw ex;
                }
            }
        }
    }

    private static boolean isIOFailure(@NotNull Throwable throwable) {
        // Walks the whole cause chain, so an IOException wrapped at any depth, for example inside
        // a RuntimeException, counts; a cause that names itself ends the walk.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof IOException) {
                return true;
            }
        }
        return false;
    }
}
