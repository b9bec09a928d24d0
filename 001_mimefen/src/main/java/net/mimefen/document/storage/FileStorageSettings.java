package net.mimefen.document.storage;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of a file storage as its provider file holds them: where it stores, how it signs in,
 * and storage specific properties.
 */
public class FileStorageSettings {

    private String url = "";
    private String username;
    private String password;
    private Map<String, Object> settings = new HashMap<>();

    @NotNull
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url == null ? "" : url;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    public void setUsername(@Nullable String username) {
        this.username = username;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public void setPassword(@Nullable String password) {
        this.password = password;
    }

    @NotNull
    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(@Nullable Map<String, Object> settings) {
        this.settings = settings == null ? new HashMap<>() : settings;
    }
}
