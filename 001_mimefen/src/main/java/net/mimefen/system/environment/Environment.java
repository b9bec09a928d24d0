package net.mimefen.system.environment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field set from the JVM system property "prefix.name", the prefix taken from the class's
 * {@link EnvironmentRoot}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Environment {

    String name();

}
