/*
 * Serves as a pass-through base: a subclass can override one callback, add its own handling and
 * call super so the wrapped listener still hears about it.
 */
package no.talrimex.faktura.network.framework;

/**
 * Forwards every callback to the wrapped listener, if one is set.
 */
public class WrappedOperationListener implements IOperationListener {

    /**
     * May be null; each method checks it, so a wrapper built with null accepts every callback and
     * does nothing.
     */
    private final IOperationListener mListener;

    public WrappedOperationListener(final IOperationListener pListener) {
        mListener = pListener;
    }
    @Override
    public void commandStarted(Operation command) {

        if(mListener != null) {
            mListener.commandStarted(command);
        }
    }

    @Override
    public void commandInProgress(Operation command) {
        if(mListener != null) {
            mListener.commandInProgress(command);
        }
    }

    @Override
    public void commandCompleted(Operation command) {
        if(mListener != null) {
            mListener.commandCompleted(command);
        }
    }

    @Override
    public void commandFailed(Operation command) {
        if(mListener != null) {
            mListener.commandFailed(command);
        }
    }

    @Override
    public void commandCancelled(Operation command) {
        if(mListener != null) {
            mListener.commandCancelled(command);
        }
    }

    @Override
    public void commandQueued(Operation command) {
        if(mListener != null) {
            mListener.commandQueued(command);
        }
    }

}
