/*
 * Supplies empty commandStarted, commandInProgress, commandCancelled and commandQueued, so a
 * subclass writes only the callbacks it needs, such as commandCompleted and commandFailed.
 */
package no.talrimex.faktura.network.framework;

public abstract class SimpleOperationListener implements IOperationListener {

    @Override
    public void commandStarted(Operation command) {

    }

    @Override
    public void commandInProgress(Operation command) {

    }

    @Override
    public void commandCancelled(Operation command) {

    }

    @Override
    public void commandQueued(Operation command) {

    }

}
