/*
 * Tests alias names against a '*' and '?' pattern through the commons-io wildcard matcher.
 * hasWildcard tells a caller whether the pattern is only a plain name.
 */
package net.mimefen.system.keystore;

import java.util.function.Predicate;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.jetbrains.annotations.NotNull;

/**
 * Matches alias names against a pattern in which '*' stands for any characters and '?' for one
 * character. A pattern without either matches only the same name.
 */
public class WildcardPredicate implements Predicate<String> {

    @NotNull
    private final String pattern;

    public WildcardPredicate(@NotNull String pattern) {
        this.pattern = pattern;
    }

    /**
     * @return true, if the pattern holds a '*' or '?'
     */
    public boolean hasWildcard() {
        return pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0;
    }

    @Override
    public boolean test(String name) {
        // Matching is case-sensitive: the pattern "s?gner" matches "signer" but not "Signer".
        return FilenameUtils.wildcardMatch(name, pattern, IOCase.SENSITIVE);
    }
}
