package net.mimefen.password;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PasswordExtended.class, name = "extended"),
})
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface IPasswordExtended extends Serializable {

    /**
     * Return a category concrete password
     */
    @NotNull
    <T extends MaterialPassword<?>> T getPassword(@NotNull Class<T> passwordClass) throws ResultException;

    /**
     * Return, is the password material set for category
     */
    <T extends MaterialPassword<?>> boolean isSet(Class<T> passwordClass) throws ResultException;

    /**
     * Return the final error result of the password operation.
     *
     * To set the final error use {@link PasswordExtended#setResult(Result)}
     */
    @NotNull
    Result getResult();
}
