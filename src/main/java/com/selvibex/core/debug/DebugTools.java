/*
 * Replaces the process-wide default uncaught-exception handler with one that writes each crash's
 * stack trace through a DebugDumpOutputMethod and then passes the exception to the handler that
 * was installed before. The constructor picks DebugFileDump as the output and turns the hook on.
 * defaultHandler both stores the earlier handler and marks whether the hook is on, so a second
 * enable does nothing and disable puts the earlier handler back.
 */
package com.selvibex.core.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class DebugTools {
    private DebugDumpOutputMethod outputMethod = null;

    private Thread.UncaughtExceptionHandler defaultHandler = null;

    public DebugTools() {
        setDumpOutputMethod(new DebugFileDump());
        enableExceptionLogging();
    }

    public void enableExceptionLogging() {
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.UncaughtExceptionHandler debugHandler = createExceptionHandler(defaultHandler);
            Thread.setDefaultUncaughtExceptionHandler(debugHandler);
        }
    }

    public void disableExceptionLogging() {
        if (defaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            defaultHandler = null;
        }
    }

    private Thread.UncaughtExceptionHandler createExceptionHandler(final Thread.UncaughtExceptionHandler slaveHandler) {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (outputMethod != null) {
                    // outputMethod is read at crash time, so a later setDumpOutputMethod still
                    // applies and null skips the dump; each crash writes through its own clone.
                    DebugDumpOutputMethod output = outputMethod.clone();
                    output.output(formatDebugInfo(t, e));
                }

                // Passing the exception on keeps whatever the earlier default handler does with
                // it.
                slaveHandler.uncaughtException(t, e);
            }
        };
    }

    private static String formatDebugInfo(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace writes the full trace, including any cause chain, into the StringWriter.
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        return stacktrace;
    }

    public void setDumpOutputMethod(DebugDumpOutputMethod outputMethod) {
        this.outputMethod = outputMethod;
    }


}
