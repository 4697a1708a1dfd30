/*
 * Builds one "name=value" string per call, with overloads for numbers, strings and booleans. Each
 * overload always emits the name and the equals sign; only the value part changes with the input.
 */
package com.music.taihe.sdk.log;

import com.music.taihe.sdk.utils.StringUtils;

/**
 * Formats log parameters as key=value pairs.
 */
public class LogParamUtils {

    /**
     * -1000 gives "key=null" and -2000 stays literal. Any other negative gives an empty value,
     * e.g. ("t", -5) gives "t=".
     */
    public static String makeParam(String param, long value) {
        StringBuilder builder = new StringBuilder();
        // The name is appended unescaped, so a name containing = or & passes through unchanged.
        builder.append(param).append("=");
        // Zero and positive values are written as they are, e.g. ("size", 0) gives "size=0".
        if (value >= 0) {
            builder.append(value);
        } else if (value == -1000) {
            builder.append("null");
        } else if (value == -2000) {
            builder.append("-2000");
        }

        return builder.toString();
    }

    /**
     * A null or empty value gives "key=".
     */
    public static String makeParam(String param, String value) {
        StringBuilder builder = new StringBuilder();
        builder.append(param).append("=");
        if (!StringUtils.isEmpty(value)) {
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Written as 1 or 0, e.g. "flag=1".
     */
    public static String makeParam(String param, boolean value) {
        StringBuilder builder = new StringBuilder();
        builder.append(param).append("=");
        if (value) {
            builder.append(1);
        } else {
            builder.append(0);
        }
        return builder.toString();
    }
}
