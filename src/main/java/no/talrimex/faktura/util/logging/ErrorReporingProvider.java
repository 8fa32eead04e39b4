/*
 * Holds one process-wide IErrorReporter. getReporter returns null until registerReporter is
 * called, and each later registration replaces the previous reporter.
 */
package no.talrimex.faktura.util.logging;

public class ErrorReporingProvider {

    private static IErrorReporter mReporter = null;

    public static void registerReporter(IErrorReporter reporter) {
        mReporter = reporter;
    }

    public static IErrorReporter getReporter() {
        return mReporter;
    }

}
