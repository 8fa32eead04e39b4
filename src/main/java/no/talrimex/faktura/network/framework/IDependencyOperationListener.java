package no.talrimex.faktura.network.framework;

/**
 * Callback for an operation that another task waits on.
 */
public interface IDependencyOperationListener  {

    /**
     * The operation completed.
     * 
     * @param operation operation that invoked the callback
     */
    void dependencyTaskCompleted(Operation operation);
}
