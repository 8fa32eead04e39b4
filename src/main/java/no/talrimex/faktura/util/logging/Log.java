/*
 * Debug logging gated by whatever reporter ErrorReporingProvider returns at call time, with its
 * tag taken from that reporter. The m helper formats a method call into one line and hands it to
 * d, which applies the same gate.
 */
package no.talrimex.faktura.util.logging;

import android.text.TextUtils;

/**
 * Debug log that follows the reporter registered with {@link ErrorReporingProvider}: nothing is
 * written before a reporter is registered, or while it has D logging off.
 */
public class Log {

    public static void d(String message) {
        IErrorReporter reporter = ErrorReporingProvider.getReporter();
        if (reporter != null && reporter.isLogDEnabled()) {
            // String.valueOf turns a null message into the text "null" rather than passing null to
            // android.util.Log.
            android.util.Log.d(reporter.getLogTag(), String.valueOf(message));
        }
    }

    public static void d(String message, Throwable throwable) {
        IErrorReporter reporter = ErrorReporingProvider.getReporter();
        if (reporter != null && reporter.isLogDEnabled()) {
            android.util.Log.d(reporter.getLogTag(), String.valueOf(message), throwable);
        }
    }

    /**
     * Logs a method call as "Class.method(arg, ...)".
     */
    public static void m(String className, String... methodAndArgs) {
        // For example, m("Foo", "bar", "1", "2") logs "Foo.bar(1, 2)", m("Foo", "bar") logs
        // "Foo.bar()", and m("Foo") logs just "Foo". The string is built even when d then drops
        // it.
        StringBuilder builder = new StringBuilder(className);
        if (methodAndArgs.length > 0) {
            builder.append('.').append(methodAndArgs[0]).append('(');
            // The first vararg is the method name, so the arguments are the remaining elements,
            // copied into their own array for the join.
            String[] args = new String[methodAndArgs.length - 1];
            System.arraycopy(methodAndArgs, 1, args, 0, args.length);
            builder.append(TextUtils.join(", ", args)).append(')');
        }
        d(builder.toString());
    }
}
