package com.uva.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the outside com.uva.log library's formatter: an exception as its Java stack trace.
 */
public class JSEExceptionFormatter {

    public String format(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
