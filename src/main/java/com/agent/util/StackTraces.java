/*
 * Returns the text printStackTrace would print, causes included, as one string.
 */
package com.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
