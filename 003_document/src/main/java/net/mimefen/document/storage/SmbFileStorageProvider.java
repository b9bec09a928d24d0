/*
 * Builds SmbFileStorage instances from the SMB provider configuration and validates submitted SMB
 * configuration text. Both paths resolve the share folder the same way: the settings become SMB
 * client properties and NTLM credentials, and the URL is opened in a context that carries those
 * credentials. The credentials field is shared state, written by buildConfiguration and read by
 * calculateStorageFolder, so the configuration must be built before it is checked. Failures
 * surface as a RuntimeException from create and as ADMIN_CONFIG_VALIDATE_ERROR results from
 * validate.
 */
package net.mimefen.document.storage;

import static net.mimefen.result.Error.ADMIN_CONFIG_VALIDATE_ERROR;

import java.net.MalformedURLException;
import java.util.Properties;

import net.mimefen.directories.CacheDirectory;
import net.mimefen.directories.DirectoryName;
import net.mimefen.provider.FileStorageProvider;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.starter.config.ConfigFile;
import net.mimefen.starter.config.SmbFileProviderConfig;
import net.mimefen.system.configuration.IConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.codelibs.jcifs.smb.CIFSContext;
import org.codelibs.jcifs.smb.CIFSException;
import org.codelibs.jcifs.smb.Configuration;
import org.codelibs.jcifs.smb.Credentials;
import org.codelibs.jcifs.smb.config.BaseConfiguration;
import org.codelibs.jcifs.smb.config.PropertyConfiguration;
import org.codelibs.jcifs.smb.context.BaseContext;
import org.codelibs.jcifs.smb.impl.NtlmPasswordAuthenticator;
import org.codelibs.jcifs.smb.impl.SmbFile;
import org.jetbrains.annotations.NotNull;

/**
 * SMB file storage provider
 */
public class SmbFileStorageProvider extends FileStorageProvider {

    /**
     * Written only when a non-empty URL is configured; otherwise it keeps the value from an
     * earlier call, or null on the first call.
     */
    private Credentials credentials;

    @NotNull
    private Configuration buildConfiguration(@NotNull SmbFileStorageSettings smbFileStorageSettings) throws CIFSException {
        // An empty URL yields a default configuration without setting credentials;
        // calculateStorageFolder then rejects it.
        if (smbFileStorageSettings.getUrl().isEmpty()) {
            return new BaseConfiguration(true);
        }
        Properties properties = new Properties();
        // Every entry from the settings map is handed to the SMB library as a configuration
        // property.
        properties.putAll(smbFileStorageSettings.getSettings());

        credentials = new NtlmPasswordAuthenticator(
                smbFileStorageSettings.getDomain(),
                smbFileStorageSettings.getUsername(),
                smbFileStorageSettings.getPassword()
        );

        // Settings the library rejects fail here with a CIFSException.
        return new PropertyConfiguration(properties);
    }

    private SmbFile calculateStorageFolder(@NotNull SmbFileStorageSettings smbFileStorageSettings) throws RuntimeException, MalformedURLException, CIFSException {
        Configuration configuration = buildConfiguration(smbFileStorageSettings);

        BaseContext context = new BaseContext(configuration);

        // On a first call with an empty URL, credentials is still null, so this check produces the
        // error instead of the base-path check below.
        if (credentials == null) {
            throw new RuntimeException("Unable to initialize the SMB document store because no credentials have been specified");
        }
        if (StringUtils.isEmpty(smbFileStorageSettings.getUrl())) {
            throw new RuntimeException("Unable to initialize the SMB document store because no base path was specified");
        }

        // The folder's context carries the NTLM credentials; SmbFileStorage later reuses that
        // context for files and parent folders.
        final CIFSContext folderContext = context.withCredentials(credentials);
        return new SmbFile(smbFileStorageSettings.getUrl(), folderContext);
    }

    @NotNull
    public FileStorage create(@NotNull IConfiguration configuration) throws RuntimeException {
        try {
            final SmbFileProviderConfig smbFileProviderConfig = configuration.getSettings().get(getConfigFile(), SmbFileProviderConfig.class);
            final SmbFileStorageSettings smbFileStorageSettings = smbFileProviderConfig.getData();

            SmbFile smbFile = calculateStorageFolder(smbFileStorageSettings);
            // The cache folder is placed under the TEMP directory and named after the lowercased
            // provider name, "smb".
            final CacheDirectory cacheDirectory = new CacheDirectory(configuration.getDirectories().getDirectory(DirectoryName.TEMP), getName().toLowerCase());
            return new SmbFileStorage(smbFile, cacheDirectory, configuration.getFileTypeDetector(), configuration.getTempDirectory());
        } catch (Exception ex) {
            throw new RuntimeException("Unable to initialize the SMB file storage", ex);
        }
    }

    @NotNull
    public String getName() {
        return "SMB";
    }

    @NotNull
    public Result validate(@NotNull IConfiguration configuration, @NotNull String content) {
        // Blank text is rejected before parsing, so no connection is attempted.
        if (StringUtils.isBlank(content)) {
            return Result.build(ADMIN_CONFIG_VALIDATE_ERROR).addParameter("Configuration content is empty");
        }
        SmbFileProviderConfig smbFileProviderConfig = configuration
                .getSettings()
                .get(getConfigFile(), SmbFileProviderConfig.class);
        try {
            // Parse errors arrive as ResultException and are caught by the outer catch; connection
            // and lookup errors are caught by the inner one.
            SmbFileStorageSettings smbFileStorageSettings = smbFileProviderConfig.generateFromString(content);
            // Resolving the folder here also overwrites the credentials field with those from the
            // submitted text.
            try (SmbFile smbFile = calculateStorageFolder(smbFileStorageSettings)) {
                try {
                    // Only existence is checked here; whether it is a writable directory is
                    // checked later by the SmbFileStorage constructor.
                    return smbFile.exists() ? Result.SUCCESS :
                            Result.build(ADMIN_CONFIG_VALIDATE_ERROR).addParameter("Shared folder does not exist.");
                } finally {
                    // The context was built for this check alone; closing it ends its connections.
                    smbFile.getContext().close();
                }
            } catch (Exception ex) {
                return Result
                        .build(ADMIN_CONFIG_VALIDATE_ERROR)
                        .addParameter(ex.getMessage());
            }
        } catch (ResultException ex) {
            return Result
                    .build(ADMIN_CONFIG_VALIDATE_ERROR)
                    .addParameter(ex.getMessage());
        }
    }

    @NotNull
    public ConfigFile getConfigFile() {
        return ConfigFile.PROVIDER_FILE_SMB;
    }

}
