package net.mimefen.ws.rest.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mimefen.result.Result;
import net.mimefen.session.credentials.IUserCredentials;
import net.mimefen.session.credentials.UserType;
import net.mimefen.starter.realm.IUserPrincipal;
import net.mimefen.system.keystore.CertificateReader;
import net.mimefen.system.keystore.KeyStoreOrigin;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.beans.limits.AbstractLimitsBean;
import net.mimefen.ws.rest.beans.limits.AnonymousLimits;
import net.mimefen.ws.rest.beans.limits.LimitsBean;
import net.mimefen.ws.rest.beans.limits.UserLimits;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container for user credentials
 */
public class UserCredentials implements IUserCredentials {

    /**
     * Prefix for storing local keystore
     */
    private static final String KEYSTORE_PREFIX = "user-";

    /**
     * Type - named or anonymous
     */
    @JsonProperty("userType")
    private UserType userType = UserType.ANONYMOUS;

    /**
     * Name of the user
     */
    @JsonProperty("userName")
    private String userName = "";

    /**
     * Roles of the user
     */
    @JsonProperty("roles")
    private String[] roles = new String[0];

    /**
     * The user is a regular user
     */
    @JsonProperty("isUser")
    private boolean isUser = false;

    /**
     * The user is an admin
     */
    @JsonProperty("isAdmin")
    private boolean isAdmin = false;

    /**
     * Limits relevant for the user
     */
    @JsonProperty("userLimits")
    private transient LimitsBean userLimits = new AnonymousLimits();

    /**
     * Unique ID to identify user
     */
    @JsonProperty("uniqueId")
    private String uniqueId = "";

    /**
     * List of certificates of the user
     */
    @JsonProperty("certificates")
    @JsonSerialize(using = X509CertificateSerializer.class)
    @JsonDeserialize(using = X509CertificateDeserializer.class)
    private final transient List<X509Certificate> x509CertificateList = new ArrayList<>();

    /**
     * List of keystore for the user
     */
    @JsonProperty("userKeyStoreList")
    private final transient ConcurrentHashMap<String, UserKeyStore> userKeyStores = new ConcurrentHashMap<>();

    /**
     * Constructor needed for Jackson
     */
    @JsonCreator
    public UserCredentials() {

    }

    /**
     * Constructor
     *
     * @param userType   User type
     * @param userLimits User limits
     */
    private UserCredentials(@NotNull final UserType userType, @NotNull final LimitsBean userLimits) {
        this.userType = userType;
        this.userLimits = userLimits;
    }

    /**
     * Creates an anonymous user with the given default role
     *
     * @param userLimits  of the user
     * @param defaultRole role to assign, if not empty
     * @return created user credentials
     */
    @NotNull
    public static UserCredentials createAnonymousUser(@NotNull final LimitsBean userLimits,
                                                      @NotNull final String defaultRole) {
        // Anonymous users start with the given limits. A role is assigned only when defaultRole is
        // non-empty; otherwise roles stays an empty array.
        UserCredentials userCredentials = new UserCredentials(UserType.ANONYMOUS, userLimits);

        if (!StringUtils.isEmpty(defaultRole)) {
            String[] userRoles = {defaultRole};

            userCredentials.setRoles(userRoles);
        }

        // Anonymous users are always flagged as regular users, whether or not a role was assigned.
        userCredentials.setUser(true);

        return userCredentials;
    }

    /**
     * Creates a named user
     *
     * @param userLimits of the user
     * @return created user credentials
     */
    @NotNull
    public static UserCredentials createNamedUser(@NotNull final UserLimits userLimits) {

        // Named users start with an empty name, roles and unique id, and isUser is false. The
        // caller must set these afterwards.
        return new UserCredentials(UserType.NAMED, userLimits);
    }

    /**
     * Adds the user's local keystore to the list of keystores, if not already present
     *
     * @param keyStoreFolder folder containing the local keystore files
     */
    private void storeLocalKeyStore(@Nullable final File keyStoreFolder) {
        // A null, missing or unreadable folder is skipped silently, and no local entry is added.
        if (keyStoreFolder == null || !keyStoreFolder.exists() || !keyStoreFolder.canRead()) {
            return;
        }

        // The file name is the prefix plus the unique id, e.g. id "abc" gives "user-abc". The only
        // caller rejects an empty id, so the bare prefix is never used.
        File keyStoreFile = new File(keyStoreFolder, KEYSTORE_PREFIX + uniqueId);
        if (!keyStoreFile.exists() || !keyStoreFile.canRead()) {
            return;
        }

        String localKeyStoreName = KeyStoreOrigin.LOCAL.name();
        // The map key is the fixed origin name, so there is at most one local keystore.
        // putIfAbsent keeps an existing entry, including any password already set on it.
        userKeyStores.putIfAbsent(localKeyStoreName, new UserKeyStore(localKeyStoreName, keyStoreFile));
    }

    /**
     * Stores certificates and key store data from the principal
     *
     * @param userPrincipal user principal with key store data
     */
    public void storeKeyStoresAndCertificates(@NotNull final IUserPrincipal userPrincipal) {
        // Certificates are transmitted directly without special treatment
        x509CertificateList.clear();
        // The certificate list is replaced, not extended, on every call.
        x509CertificateList.addAll(userPrincipal.getX509CertificateList());

        // Remove old principal key stores
        userKeyStores.entrySet()
                .removeIf(
                        stringUserKeyStoreEntry -> stringUserKeyStoreEntry.getKey().startsWith(KeyStoreOrigin.PRINCIPAL.name()));

        // Reread key store data from principal
        int id = 0;
        // Null entries are skipped without using up an id, so names stay consecutive. For example,
        // data [a, null, b] gives PRINCIPAL0 and PRINCIPAL1. Old PRINCIPAL* entries are removed
        // first, so a shorter list leaves no stale keystores, but passwords set on them are lost.
        for (final byte[] data : userPrincipal.getKeyStoreList()) {
            if (data == null) {
                continue;
            }
            String keyStoreName = KeyStoreOrigin.PRINCIPAL.name() + id;
            UserKeyStore userKeyStore = new UserKeyStore(keyStoreName, data);
            userKeyStores.put(keyStoreName, userKeyStore);
            id++;
        }
    }

    /**
     * Get user name
     *
     * @return user name
     */
    @Override
    @NotNull
    public String getUserName() {
        return userName;
    }

    /**
     * Sets user name
     *
     * @param userName to set
     */
    public void setUserName(@NotNull final String userName) {
        this.userName = userName;
    }

    /**
     * Get user roles
     *
     * @return user roles
     */
    @Override
    @NotNull
    public String[] getRoles() {
        // This returns the stored array itself, so changes by the caller change this user's roles.
        return roles;
    }

    /**
     * Set user roles
     *
     * @param roles user roles
     */
    public void setRoles(@NotNull final String[] roles) {
        this.roles = roles;
    }

    /**
     * True if user is a regular user
     *
     * @return true if regular user
     */
    @Override
    public boolean isUser() {
        return isUser;
    }

    /**
     * Set user user role
     *
     * @param user true when user is an user
     */
    public void setUser(final boolean user) {
        isUser = user;
    }

    /**
     * True if user is admin
     *
     * @return true is admin
     */
    @Override
    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * Set admin user role
     *
     * @param admin role
     */
    public void setAdmin(final boolean admin) {
        isAdmin = admin;
    }

    /**
     * Get user limits
     *
     * @return user limits
     */
    @Override
    @NotNull
    public AbstractLimitsBean getUserLimits() {
        // The field is typed LimitsBean. The cast throws ClassCastException if the held instance
        // is not an AbstractLimitsBean.
        return (AbstractLimitsBean) userLimits;
    }

    /**
     * Set user limits
     *
     * @param userLimits user limits
     */
    public void setUserLimits(final AbstractLimitsBean userLimits) {
        this.userLimits = userLimits;
    }

    /**
     * Get unique id for a user
     *
     * @return unique id for a user
     */
    @Override
    @NotNull
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Set unique id for a user
     *
     * @param uniqueId unique id to set
     */
    public void setUniqueId(@NotNull final String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Describes the user
     *
     * @return Description of the user
     */
    @Override
    public String toString() {
        // roles can still be null after deserialization or setRoles(null), despite the annotation;
        // an empty string is printed then.
        return getUserName() + "; Roles: " + (roles != null ? ArrayUtils.toString(roles) : "") + "; IsUser: " + isUser + "; IsAdmin: " + isAdmin;
    }

    /**
     * Prepares a certificate reader with the user's certificates and key stores
     *
     * @return certificate reader - never null
     */
    @NotNull
    @Override
    public CertificateReader getCertificateReader() {
        // A new reader is built on every call, so it reflects the current certificates and
        // keystores.
        return createCertificateReader();
    }

    /**
     * Add the local key store of a named user
     *
     * @param keyStoreFolder folder containing the local keystore files
     */
    @Override
    public synchronized void addLocalKeyStore(@Nullable final File keyStoreFolder) {
        // Only named users with a unique id get a local keystore, because the file name is derived
        // from that id.
        if (StringUtils.isEmpty(uniqueId) || userType.equals(UserType.ANONYMOUS)) {
            return;
        }

        storeLocalKeyStore(keyStoreFolder);
    }

    /**
     * Creates a certificate reader containing the user's certificates and key stores
     *
     * @return certificate reader - never null
     */
    private CertificateReader createCertificateReader() {
        // Every keystore is reread on each call, which also refreshes each keystore's accessible
        // flag. Per-keystore failures are ignored, and the reader holds whatever could be read.
        CertificateReader certificateReader = new CertificateReader();

        // Add certificates
        for (final X509Certificate x509Certificate : x509CertificateList) {
            // Directly supplied certificates are always tagged with the PRINCIPAL origin.
            certificateReader.addCertificate(x509Certificate, KeyStoreOrigin.PRINCIPAL);
        }

        // Add keystores
        for (final Map.Entry<String, UserKeyStore> keyStoreData : userKeyStores.entrySet()) {
            keyStoreData.getValue()
                    .readKeyStore(certificateReader);
        }

        return certificateReader;
    }

    /**
     * Update password for the key store
     *
     * @param keyStoreName     name to update
     * @param keyStorePassword new keystore password
     * @return result
     */
    @Override
    public synchronized Result updatePassword(@NotNull String keyStoreName,
                                              @NotNull final KeyStorePassword keyStorePassword) {
        // keyStoreName is the map key, e.g. "LOCAL" or "PRINCIPAL0".
        UserKeyStore userKeyStore = userKeyStores.get(keyStoreName);

        if (userKeyStore == null) {
            return Result.build(net.mimefen.result.Error.ADMIN_INVALID_KEYSTORE_DATA);
        }

        // The new password is kept even if the following read fails. The read goes into a
        // throwaway reader and only reports whether the keystore opens; it also updates the
        // accessible flag.
        userKeyStore.updatePassword(keyStorePassword);

        return userKeyStore.readKeyStore(new CertificateReader());
    }

    /**
     * Return user keystores
     *
     * @return keystore list
     */
    @Override
    @NotNull
    public List<UserKeyStore> readUserKeyStores() {
        // The list is a snapshot: later map changes do not show in it, but its elements are the
        // live keystore objects.
        return new ArrayList<>(userKeyStores.values());
    }

    /**
     * Get user type
     *
     * @return user type
     */
    @Override
    @NotNull
    public UserType getUserType() {
        return userType;
    }

}
