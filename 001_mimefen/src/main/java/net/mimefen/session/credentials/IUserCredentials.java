package net.mimefen.session.credentials;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import net.mimefen.result.Result;
import net.mimefen.system.keystore.CertificateReader;
import net.mimefen.system.keystore.KeyStorePassword;
import net.mimefen.ws.rest.auth.UserCredentials;
import net.mimefen.ws.rest.auth.UserKeyStore;
import net.mimefen.ws.rest.beans.limits.LimitsBean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generic JSON credentials interface.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // The JSON "type" property selects the subtype, and "user" maps to UserCredentials; a
        // value not listed here cannot be read. Getters and is-getters are not auto-detected, so
        // only explicitly annotated members are written.
        @JsonSubTypes.Type(value = UserCredentials.class, name = "user")
})
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface IUserCredentials extends Serializable {

    /**
     * Returns secured user name (identifier)
     *
     * @return username
     */
    @NotNull
    String getUserName();

    boolean isUser();

    boolean isAdmin();

    // The parameter may be null.
    void addLocalKeyStore(@Nullable File localKeyStore);

    /**
     * Returns type of user
     *
     * @return user type
     */
    @NotNull
    UserType getUserType();

    /**
     * Returns roles of user
     *
     * @return roles
     */
    @NotNull
    String[] getRoles();

    // Never null; an implementation has to return a value even when it has nothing to report.
    @NotNull
    String getUniqueId();

    /**
     * Update keystore password.
     */
    Result updatePassword(@NotNull String keyStoreName, @NotNull KeyStorePassword keyStorePassword);

    /**
     * Returns admin certificate reader.
     *
     * @return reader
     */
    @NotNull
    CertificateReader getCertificateReader();

    @NotNull
    LimitsBean getUserLimits();

    /**
     * Returns a list of user keystores.
     *
     * @return keystore enumerator
     */
    @NotNull
    List<UserKeyStore> readUserKeyStores();

}
