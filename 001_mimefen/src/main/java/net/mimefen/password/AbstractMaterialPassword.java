package net.mimefen.password;

import net.mimefen.result.Result;

import org.jetbrains.annotations.NotNull;

/**
 * Base for all material kinds; it only redeclares isSet and validate, leaving getPassword to each
 * subclass.
 */
public abstract class AbstractMaterialPassword<T> implements MaterialPassword<T> {

    /**
     * @return true, if this password is set, otherwise false
     */
    @Override
    public abstract boolean isSet();

    /**
     * Validate the password material and create a result that indicate, if the password object is valid. In case of
     * invalidation the result has details about the password fault. To access the material password directly this
     * method should be called first. The invalidation results in exceptions while password extraction is performed.
     */
    @Override
    @NotNull
    public abstract Result validate();

}
