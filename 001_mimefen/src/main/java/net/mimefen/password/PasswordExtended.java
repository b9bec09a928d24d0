/*
 * Collects several kinds of password material in one list and looks them up by class, while a
 * numeric error code carries the outcome of the operation. Callers ask for a material class with
 * getPassword. If nothing matches, they get a fresh empty instance, so isSet is false rather than
 * a lookup failure. The error code is kept as an int so it serialises as a plain number and is
 * rebuilt into a Result on read.
 */
package net.mimefen.password;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class PasswordExtended implements IPasswordExtended {

    @NotNull
    public static PasswordExtended error(Result result) {
        PasswordExtended passwordExtended = new PasswordExtended();
        passwordExtended.setResult(result);

        return passwordExtended;
    }

    @SuppressWarnings("unused")
    @JsonProperty("errorCode")
    private int errorCode = Error.NONE.getCode();

    @JsonProperty("material")
    private final List<MaterialPassword<?>> materialPasswordList = new ArrayList<>();

    public PasswordExtended() {

    }

    public PasswordExtended(MaterialPassword<?> materialPassword) {
        add(materialPassword);
    }

    /**
     * A null argument adds nothing, so lookup for that role falls back to an empty instance.
     */
    public PasswordExtended(@Nullable String owner, @Nullable String user) {
        if (owner != null) {
            materialPasswordList.add(new OwnerTextMaterialPassword(owner));
        }
        if (user != null) {
            materialPasswordList.add(new UserTextMaterialPassword(user));
        }
    }

    @SuppressWarnings("unused")
    public <T> void add(MaterialPassword<T> materialPassword) {
        materialPasswordList.add(materialPassword);
    }

    /**
     * Return a category concrete password
     */
    @Override
    @NotNull
    public <T extends MaterialPassword<?>> T getPassword(@NotNull Class<T> passwordClass) throws ResultException {
        try {
            for (MaterialPassword<?> materialPassword : materialPasswordList) {
                // isInstance also matches subclasses, so asking for TextMaterialPassword returns
                // whichever owner or user entry was added first.
                if (passwordClass.isInstance(materialPassword)) {
                    return passwordClass.cast(materialPassword);
                }
            }

            // return not set password otherwise
            return passwordClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ResultException(Result.build(Error.INTERNAL_ERROR, e));
        }
    }

    /**
     * Return, is the password material set for category
     */
    @Override
    public <T extends MaterialPassword<?>> boolean isSet(Class<T> passwordClass) throws ResultException {
        return getPassword(passwordClass).isSet();
    }

    /**
     * Return the final error result of the password operation. To set the final error use {@link #setResult(Result)}
     */
    @Override
    @NotNull
    public Result getResult() {
        return Result.build(Error.getName(errorCode));
    }

    /**
     * Set the final error of the password operation
     */
    public void setResult(@NotNull Result result) {
        // Only the numeric code is kept, so anything else the Result carries is not retained.
        errorCode = result.getCode();
    }

}
