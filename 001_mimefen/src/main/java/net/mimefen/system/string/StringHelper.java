/*
 * Joins strings with a delimiter, trimming each value and leaving out nulls, and leaving out blank
 * values when asked.
 */
package net.mimefen.system.string;

import java.util.List;

public class StringHelper {

    /**
     * A null list gives an empty string, and a null or empty delimiter becomes ";". For example,
     * [" a ", " ", "b"] with "," gives "a,,b", or "a,b" with removeEmpty.
     */
    public static String join(List<String> values, String delimiter, boolean removeEmpty) {
        if (null == values) {
            return "";
        }
        if (null == delimiter || delimiter.isEmpty()) {
            delimiter = ";";
        }

        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;

        for (String value : values) {
            if (null == value || (removeEmpty && value.trim().isEmpty())) {
                continue;
            }
            if (!first) {
                stringBuilder.append(delimiter);
            }
            first = false;
            stringBuilder.append(value.trim());
        }
        return stringBuilder.toString();
    }
}
