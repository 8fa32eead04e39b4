package no.talrimex.faktura.bl;

/**
 * Callback listener which makes convenient to mirror the Operation Listener interface, but with
 * strong type whose extracts data returned by operation.
 *
 * @param <Result> model which commandCompleted returns.
 */
public interface ServerCallBackListener<Result> {
    /**
     * Mirrors the operation listener, but commandCompleted receives the already extracted result.
     */
    void commandStarted();

    void commandCompleted(Result result);

    void commandFailed(String message, Exception e);
}
