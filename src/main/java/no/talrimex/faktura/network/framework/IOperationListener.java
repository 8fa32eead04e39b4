package no.talrimex.faktura.network.framework;

/**
 * Lifecycle callbacks an Operation reports to its owner. Each receives the operation itself, so
 * one listener can serve several operations.
 */
public interface IOperationListener {

	/**
	 * The operation completed.
	 * 
	 * @param operation
	 *            operation that invoked the callback
	 */
	void commandCompleted(Operation operation);

	/**
	 * The operation started.
	 * 
	 * @param operation
	 *            operation that invoked the callback
	 */
	void commandStarted(Operation operation);

	/**
	 * The operation failed.
	 * 
	 * @param operation
	 *            operation that invoked the callback
	 */
	void commandFailed(Operation operation);

	/**
	 * The operation is in progress.
	 * 
	 * @param operation
	 *            operation that invoked the callback
	 */
	void commandInProgress(Operation operation);

	/**
	 * The operation is queued.
	 * 
	 * @param operation
	 *            operation that invoked the callback
	 */
	void commandQueued(Operation operation);

	/**
	 * The operation is cancelled.
	 * 
	 * @param operation
	 *            operation that invoked the callback
	 */
	void commandCancelled(Operation operation);
}
