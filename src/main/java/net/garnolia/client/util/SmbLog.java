package net.garnolia.client.util;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Thin logging facade over {@link System.Logger} using {@code {0}} placeholders, with
 * numeric varargs stringified. An opt-in trace mode writes directly to {@code System.err}
 * (see {@link #trace}).
 *
 * <pre>
 * private static final SmbLog log = SmbLog.of(MyClass.class);
 * log.debug("read {0} bytes", n);
 * </pre>
 */
public final class SmbLog {

    /** Verbose trace, enabled by the {@code smb3.trace} system property. */
    private static final boolean TRACE = Boolean.getBoolean("smb3.trace");
    // Short 24h clock stamped on each trace line.
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    /**
     * System.err is captured once at class load, so a later System.setErr does not redirect trace
     * output. TRACE is likewise read only once.
     */
    private static final PrintStream TRACE_OUT = System.err;

    private final System.Logger log;
    private final String name;

    private SmbLog(String name) {
        this.log = System.getLogger(name);
        this.name = name;
    }

    /** Logger keyed by {@code cls}'s name. */
    public static SmbLog of(Class<?> cls) {
        return new SmbLog(cls.getName());
    }

    /** Whether verbose trace is enabled (guard before building expensive arguments). */
    public static boolean traceEnabled() {
        return TRACE;
    }

    /** Trace one line to stderr: 24h clock, thread, short logger name, then the {@code {0}}-formatted
     *  message. Does nothing unless trace is enabled. */
    public void trace(String message, Object... args) {
        if (!TRACE) {
            return;
        }
        Object[] a = plain(args);
        // With no args the message is printed as given; with args, MessageFormat treats single
        // quotes and braces as syntax.
        String msg = (a == null || a.length == 0) ? message : MessageFormat.format(message, a);
        // Example: "net.garnolia.client.util.Buf" prints as "util.Buf".
        String who = name.startsWith("net.garnolia.client.") ? name.substring("net.garnolia.client.".length()) : name;
        TRACE_OUT.println(CLOCK.format(LocalTime.now()) + " [" + Thread.currentThread().getName() + "] "
                + who + " " + msg);
    }

    /** Replaces Number args with their {@link String#valueOf} form so formatting applies no
     *  locale grouping; other args are left as they are. The input array is not modified. */
    private static Object[] plain(Object[] args) {
        // Example: 12345 is passed as "12345", so it never shows as "12,345".
        if (args == null) return null;
        Object[] out = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Number) {
                // The array is cloned lazily, only when a Number is found; otherwise the caller's
                // array is returned as-is.
                if (out == null) out = args.clone();
                out[i] = String.valueOf(args[i]);
            }
        }
        return out == null ? args : out;
    }

    public void debug(String message, Object... args) {
        log.log(System.Logger.Level.DEBUG, message, plain(args));
    }

    public void info(String message, Object... args) {
        log.log(System.Logger.Level.INFO, message, plain(args));
    }

    public void warn(String message, Object... args) {
        log.log(System.Logger.Level.WARNING, message, plain(args));
    }

    public void warn(String message, Throwable t) {
        log.log(System.Logger.Level.WARNING, message, t);
    }

    public void error(String message, Throwable t) {
        log.log(System.Logger.Level.ERROR, message, t);
    }
}
