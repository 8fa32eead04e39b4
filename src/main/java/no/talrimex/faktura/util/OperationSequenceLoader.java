/*
 * Runs a queue of operations one at a time and collects their results into one object of type T.
 * start() builds a fresh result and queue through the subclass hooks, then submits the head
 * operation to OperationController. Each operation's OperationSequenceListener must call back: on
 * completion it saves the result, removes the head, reports progress and submits the next
 * operation, and the handler's onSuccess fires once the queue is empty. A failure is reported to
 * the handler and stops the sequence, because nothing further is submitted.
 */
package no.talrimex.faktura.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.TelenorOperation;

public abstract class OperationSequenceLoader<T> {

    /**
     * Id given to wrappers built without one, and passed to onProgress and onOperationCompleted.
     */
    public static final int OPERATION_ID_DEFAULT = 1;

    protected Operation.OperationContext mContext;
	/**
	 * Applied to every operation just before it is queued, so changes take effect from the next
	 * submitted operation.
	 */
	private DataSource mDataSource = DataSource.FRESH_CACHE;
	/**
	 * Replaced, not cleared, by start and cancel.
	 */
	private OperationQueue mOperationQueue = new OperationQueue();
	private T mResult;
	private OperationLoaderEventHandler mHandler;

    /**
     * Copied onto each operation just before it is queued.
     */
    public boolean isNonCancelable = false;

    public interface OperationLoaderEventHandler<T> {

        void onProgress(int operationId);

        void onSuccess(T result);

        void onError(Operation operation);
	}

    /**
     * Pairs an operation with the id reported when it completes. Several wrappers may share an id.
     */
    public class OperationWrapper {

        private boolean mCancelled = false;

        public final TelenorOperation mOperation;
        public final int mId;

        public OperationWrapper(final int id, final TelenorOperation operation) {
            mOperation = operation;
            mId = id;
        }

        public OperationWrapper(final TelenorOperation operation) {
            mOperation = operation;
            mId = OPERATION_ID_DEFAULT;
        }
    }

	/**
	 * Called once per start() to create the object that the listeners fill through saveResult.
	 */
	protected abstract T newResult();

	/**
	 * The subclass fills the queue here. If it adds nothing, start() reports success at once with
	 * the fresh result.
	 */
	protected abstract void onInitOperationQueue(OperationQueue queue);

	/**
	 * Runs after the finished operation has been removed and before the next one is submitted.
	 * Anything prepended here runs next.
	 */
	protected void onOperationCompleted(final int operationId, final OperationQueue queue) {
		// Nothing to do...
	}

	public class OperationQueue {

		private List<OperationWrapper> mOperations = new ArrayList<OperationWrapper>();

		private OperationQueue() {
			// Only instantiated by enclosing instance in order to limit visibility.
		}

        public void append(final OperationWrapper operation) {
			mOperations.add(operation);
		}

        public void prepend(final OperationWrapper operation) {
            mOperations.add(0, operation);
        }

		/**
		 * Always removes the head, which is assumed to be the operation that just completed.
		 */
		private void remove() {
			mOperations.remove(0);
		}

		protected boolean hasNext() {
			return mOperations.size() != 0;
		}

		protected OperationWrapper getCurrent() {
            return mOperations.get(0);
		}

        /**
         * Flags every still-queued operation as cancelled without removing it.
         */
        public void cancel() {
            for (final OperationWrapper operationWrapper : mOperations) {
                operationWrapper.mOperation.mOperationCancelled = true;
            }
        }
	}

	public abstract class OperationSequenceListener extends SimpleOperationListener {

		public abstract void saveResult(Operation operation);

		/**
		 * The order matters. The result is saved while the head is still the finished operation,
		 * then its id is read before removal, and the next operation is submitted only after the
		 * hook may have changed the queue.
		 */
		@Override
		public final void commandCompleted(Operation command) {
			saveResult(command);

			final int operationId = mOperationQueue.getCurrent().mId;
			mOperationQueue.remove();
			displayProgress(operationId);
			onOperationCompleted(operationId, mOperationQueue);
			executeNextOperation();
		}

		@Override
		public void commandFailed(Operation command) {
			OperationSequenceLoader.this.onError(command);
		}

	}

	public OperationSequenceLoader(final Activity activity, final OperationLoaderEventHandler handler) {
        mHandler = handler;
        mContext = new Operation.OperationContext(activity);
    }

    public OperationSequenceLoader(final Fragment fragment, final OperationLoaderEventHandler handler) {
        mHandler = handler;
        mContext = new Operation.OperationContext(fragment.getActivity(), fragment);
    }

	/**
	 * Calling cancel first means a restart discards whatever remained from a previous run before
	 * building the new queue.
	 */
	public final void start() {
        cancel();
		mResult = newResult();
		mOperationQueue = new OperationQueue();
		onInitOperationQueue(mOperationQueue);
		executeNextOperation();
	}

    /**
     * After flagging the old operations, a new empty queue is installed so nothing from them is
     * submitted again.
     */
    public void cancel() {
        mOperationQueue.cancel();
        mOperationQueue = new OperationQueue();
    }

	/**
	 * Only the head is submitted. It stays in the queue until its listener's commandCompleted
	 * removes it.
	 */
	private void executeNextOperation() {
		if (mOperationQueue.hasNext()) {
			final Operation operation = mOperationQueue.getCurrent().mOperation;
            operation.setDatasDataSource(mDataSource);
            operation.isNonCancelable = isNonCancelable;
			OperationController.getInstance().queueCommand(operation);
		} else {
			displaySuccess();
		}
	}

	protected void displayProgress(int operationId) {
		if (mHandler != null) {
            mHandler.onProgress(operationId);
		}
	}

	protected void displaySuccess() {
		if (mHandler != null) {
            mHandler.onSuccess(getResult());
		}
	}

	protected void onError(Operation operation) {
		if (mHandler != null) {
            mHandler.onError(operation);
		}
	}

	public void setDataSource(DataSource dataSource) {
		mDataSource = dataSource;
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	public T getResult() {
		return mResult;
	}

}
