package net.mimefen.password;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import net.mimefen.result.Result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * On read the "type" property picks the subclass: certificate, owner, user or keystore. A new
 * material class must be listed here to deserialize. Getter detection is off, so results of
 * getPassword and isSet are never written as properties.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = CertificateMaterialPassword.class, name = "certificate"),
        @JsonSubTypes.Type(value = OwnerTextMaterialPassword.class, name = "owner"),
        @JsonSubTypes.Type(value = UserTextMaterialPassword.class, name = "user"),
        @JsonSubTypes.Type(value = KeystoreMaterialPassword.class, name = "keystore"),
})
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface MaterialPassword<T> {

    /**
     * Resolves and return the secret from the material content.
     *
     * This method expects, that the password type T is of valid. To be sure use {@link #validate()} first, for validity
     * information.
     */
    @Nullable
    T getPassword();

    /**
     * @return true, if this password is set, otherwise false
     */
    boolean isSet();

    /**
     * Validate the password material and create a result that indicate, if the password object is valid. In case of
     * invalidation the result has details about the password fault. To access the material password directly this
     * method should be called first. The invalidation results in exceptions while password extraction is performed.
     */
    @NotNull
    Result validate();

}
