/*
 * Wraps a network Operation so callers can configure it through chained setters, each returning
 * this, and then put it on the OperationController queue with execute(); the wrapper only forwards
 * calls and holds nothing besides the wrapped operation.
 */
package no.talrimex.faktura.bl;

import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;

/**
 * Wrapping operation to keep abstraction on Managers level.
 */
public class ManagerOperation {

    private Operation mOperation;

    public ManagerOperation(Operation operation) {
        mOperation = operation;
    }

    public ManagerOperation setDataSource(DataSource dataSource) {
        mOperation.setDatasDataSource(dataSource);
        return this;
    }

    public ManagerOperation setNonCancelable(boolean isNonCancelable) {
        mOperation.isNonCancelable = isNonCancelable;
        return this;
    }

    public void execute() {
        OperationController.getInstance().queueCommand(mOperation);
    }
}
