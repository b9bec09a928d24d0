/*
 * Checks that StringHelper.join trims values and drops empty ones only when asked, and that a null
 * separator joins with semicolons.
 */
package net.mimefen.system.string;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringHelperTest {

    @Test
    void emptyValuesKeepTheirFieldUnlessRemoved() {
        List<String> values = Arrays.asList(" ", "a", null, "", " b ");
        assertEquals(",a,,b", StringHelper.join(values, ",", false));
        assertEquals("a;b", StringHelper.join(values, null, true));
    }
}
