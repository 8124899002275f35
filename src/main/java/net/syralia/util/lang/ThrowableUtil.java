package net.syralia.util.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtil {

    private ThrowableUtil() {
    }

    /**
     * The stack trace of t as printStackTrace writes it.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
