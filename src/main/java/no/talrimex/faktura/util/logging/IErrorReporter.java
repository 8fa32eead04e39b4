/*
 * Contract for a reporter registered through ErrorReporingProvider: it says whether log flags V
 * and D are on, supplies the log tag, and receives exceptions to report.
 */
package no.talrimex.faktura.util.logging;

public interface IErrorReporter {

    /**
     * @return true if flag V is set.
     */
    boolean isLogVEnabled();

    /**
     * @return true if flag D is set.
     */
    boolean isLogDEnabled();

    /**
     * A method for reporting an exception.
     * @param throwable the exception to report
     */
    public void reportException( Throwable throwable);

    /**
     * Return log tag
     * @return Log TAG
     */
    public String getLogTag();
}
