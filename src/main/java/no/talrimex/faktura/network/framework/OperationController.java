/*
 * Runs network Operations on background worker threads fed by blocking queues, and reports each
 * stage to the operation's listener. queueCommand picks a worker's queue with getFreeQueue and
 * puts priority-1 operations at its head. The worker's run loop takes each operation and calls
 * init, execute, clean and destroy in that order, posting commandStarted, commandInProgress and
 * commandCompleted between them through callbackOnProperThread. executeCommand follows the same
 * sequence synchronously on the caller's thread. An exception goes to onOperationException, which
 * records an error code on the operation and posts commandFailed, and the default and low-priority
 * instances each own separate workers.
 */
package no.talrimex.faktura.network.framework;

import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import no.talrimex.faktura.util.ServerErrorException;

public class OperationController {

	private static final String TAG = OperationController.class.getSimpleName();

	/**
	 * With MAX_THREAD_NUM at 1, each instance runs a single worker, so its operations run one
	 * after another in queue order.
	 */
	private static final int MAX_THREAD_NUM = 1; // Number of worker threads
	private static final int MAX_CALLS_IN_INTERVAL = 0;

	// timestamps of queries older than this interval are dropped from mQueryTimeLimitQueue
	private static final int CALL_LIMIT_INTERVAL_IN_MILLIS = 1200;

	/**
	 * Start timestamps in milliseconds, shared by all workers of this instance and guarded by
	 * synchronizing on the queue itself; entries are appended in the order they are taken, so the
	 * head holds the oldest.
	 */
	private Queue<Long> mQueryTimeLimitQueue = new LinkedList<Long>();

	/**
	 * Filled by initQueuesAndThreads; each ThreadRunnable starts its thread in its constructor, so
	 * workers are running as soon as the controller is built.
	 */
	private ThreadRunnable[] mCommandThreadRunnables = new ThreadRunnable[MAX_THREAD_NUM];

	private boolean mCancelRequest;
	private static OperationController INSTANCE = null;

	private static OperationController LOW_PRIO_INSTANCE = null;

	/**
	 * Worker owning one blocking queue and one thread that drains it, looping while
	 * mCommandControllerRequired is true.
	 */
	class ThreadRunnable implements Runnable
	{
		private Thread mCommandThread;
		/**
		 * Read from other threads by cancelAllOperation; it stays set after the operation finishes
		 * until the next take replaces it.
		 */
		public Operation mRunningCommand;
		/**
		 * True from just before the started callback until after clean; getFreeQueue treats a
		 * worker with false as idle.
		 */
		private boolean mCommandExecuting = false;
		private LinkedBlockingQueue<Operation> mQueueAssociatedToThisThread;

		private int mThreadIndex;
		public boolean mCommandControllerRequired = true;

		public ThreadRunnable( int threadIndex )
		{
			mCommandControllerRequired = true;
			mQueueAssociatedToThisThread = new LinkedBlockingQueue<Operation>();
			mThreadIndex = threadIndex;
			mCommandThread = new Thread( this );
			// Started last so the queue already exists when run calls take on it.
			mCommandThread.start();
		}

		public LinkedBlockingQueue<Operation> getCommandsQueue()
		{
			return mQueueAssociatedToThisThread;
		}

		@Override
		public void run() {

			mRunningCommand = null;

			while( mCommandControllerRequired )
			{
				try
				{
					mRunningCommand = mQueueAssociatedToThisThread.take();

					// An operation cancelled while waiting is skipped with no callbacks, and
					// continue also bypasses its init and destroy.
					if( mRunningCommand.mOperationCancelled )
						continue;

					// Drops timestamps older than 1200 ms, then records this start; at time 5000
					// the cutoff is 3800, so 3700 and 3790 are removed, 3900 stays and 5000 is
					// added.
					synchronized (mQueryTimeLimitQueue) {
						Long currTime = System.currentTimeMillis() - CALL_LIMIT_INTERVAL_IN_MILLIS;
						Long oldest = mQueryTimeLimitQueue.peek();

						while (oldest != null && oldest < currTime) {
							mQueryTimeLimitQueue.poll();
							oldest = mQueryTimeLimitQueue.peek();
						}
						mQueryTimeLimitQueue.add(System.currentTimeMillis());
					}

					final Operation command = mRunningCommand;
					final IOperationListener listener = command.mListener;

					mCommandExecuting = true;

					// With an activity set, callbacks are posted to the UI thread rather than
					// awaited, so commandStarted may run after init has already begun here.
					callbackOnProperThread(mRunningCommand ,new Runnable(){

						@Override
						public void run() {

							if(!command.mOperationCancelled && listener != null)
								listener.commandStarted(command);
						}

					});

					mRunningCommand.init();

					callbackOnProperThread(mRunningCommand,new Runnable(){

						@Override
						public void run() {

							if(!command.mOperationCancelled && listener != null)
							{
								listener.commandInProgress(command);
							}
						}

					});

					// Runs on this worker thread; if it throws, clean and commandCompleted are
					// skipped and control jumps to onOperationException.
					mRunningCommand.execute();
					mRunningCommand.clean();

					mCommandExecuting = false;

					callbackOnProperThread(mRunningCommand, new Runnable() {

						@Override
						public void run()
						{
							if(!command.mOperationCancelled && listener != null)
							{
								listener.commandCompleted(command);
							}
						}
					});

				}catch(Exception e)
				{
					// mRunningCommand still holds the failing operation, so its own listener gets
					// commandFailed.
					onOperationException(e, mRunningCommand);
				}

				// Reached after success and after a caught failure alike, so each operation that
				// was not skipped as cancelled gets destroy once.
				mRunningCommand.destroy();

			}

			// Runs only after the loop ends, once mCommandControllerRequired is false.
			AppUtil.clearCache();
		}

		boolean isCommandExecuting()
		{
			return mCommandExecuting;
		}
	}

	/**
	 * Lazily creates the default instance on first call, which also starts its worker thread.
	 */
	public static OperationController getInstance()
	{
		if(INSTANCE == null)
		{
			INSTANCE = new OperationController();
		}
		return INSTANCE;
	}

	/**
	 * A separate instance with its own worker and queue, so low-priority operations do not wait
	 * behind those queued on getInstance.
	 */
	public static OperationController getLowPrioInstance()
	{
		if(LOW_PRIO_INSTANCE == null)
		{
			LOW_PRIO_INSTANCE = new OperationController();
		}
		return LOW_PRIO_INSTANCE;
	}

	private OperationController()
	{
		initQueuesAndThreads();
	}

	private void initQueuesAndThreads()
	{
		for(int index = 0; index<MAX_THREAD_NUM; index++)
			mCommandThreadRunnables[index] = new ThreadRunnable(index);
	}

	/**
	 * commandQueued is called directly on the caller's thread, not through callbackOnProperThread,
	 * and before the operation is enqueued.
	 */
	public void queueCommand( Operation command )
	{
		mCancelRequest = false;

		if(command.mListener != null)
			command.mListener.commandQueued(command);

		LinkedBlockingQueue<Operation> currentFreeQueue = getFreeQueue();

			// Queue [A, B] plus priority-1 C gives [C, A, B]; two priority-1 operations queued in
			// turn end up newest first; any other priority goes to the tail.
			if(command.getPriority() == 1)
				addToTopOfQueue(currentFreeQueue, command);
			else
				currentFreeQueue.add(command);
	}

	/**
	 * Runs the command synchronously on the calling thread.
	 */
	public void executeCommand(final Operation command) {
		// Same callback order as the worker loop, but without skipping already-cancelled
		// operations, without recording a timestamp and without calling destroy.
		final IOperationListener listener = command.mListener;

		try {
			callbackOnProperThread(command ,new Runnable(){

					@Override
					public void run() {

						if(!command.mOperationCancelled && listener != null)
							listener.commandStarted(command);
					}

				});

			command.init();

			callbackOnProperThread(command,new Runnable(){

					@Override
					public void run() {

						if(!command.mOperationCancelled && listener != null)
						{
							listener.commandInProgress(command);
						}
					}

			});

			command.execute();
			command.clean();

			callbackOnProperThread(command, new Runnable() {

				@Override
				public void run()
				{
					if(!command.mOperationCancelled && listener != null)
					{
						listener.commandCompleted(command);
					}
				}
			});
		} catch (Exception e) {
			onOperationException(e, command);
		}
	}

	/**
	 * With MAX_THREAD_NUM at 1 this returns the single worker's queue whether that worker is idle
	 * or busy.
	 */
	private LinkedBlockingQueue<Operation> getFreeQueue()
	{
		LinkedBlockingQueue<Operation> currentFreeQueue = null;

		int leastBusyQueueIndex = -1;
		int leastBusyQueueSize = -1;

		for(int index = 0; index < MAX_THREAD_NUM; index++)
		{
			if(!mCommandThreadRunnables[index].isCommandExecuting())
			{
				currentFreeQueue = mCommandThreadRunnables[index].getCommandsQueue();
				break;
			}else{

				if(leastBusyQueueIndex == -1)
				{
					leastBusyQueueIndex = index;
					leastBusyQueueSize = mCommandThreadRunnables[leastBusyQueueIndex].getCommandsQueue().size();
					currentFreeQueue = mCommandThreadRunnables[leastBusyQueueIndex].getCommandsQueue();
				}else
				{
					int size = mCommandThreadRunnables[index].getCommandsQueue().size();

					if(size < leastBusyQueueSize)
					{
						leastBusyQueueIndex = index;
						currentFreeQueue = mCommandThreadRunnables[leastBusyQueueIndex].getCommandsQueue();
					}
				}
			}
		}

		return currentFreeQueue;
	}

	/**
	 * Drains the queue into a list, inserts the command at index 0 and re-adds everything, so the
	 * command becomes the next one taken.
	 */
	private void addToTopOfQueue(LinkedBlockingQueue<Operation> freeQueue, Operation command)
	{
		Vector<Operation> temp = new Vector<Operation>();
		freeQueue.drainTo(temp);
		freeQueue.clear();
		temp.add(0, command);
		freeQueue.addAll(temp);
	}

	public void cancelNetworkRequest()
	{
		mCancelRequest = true;
	}

	/**
	 * ServerErrorException copies its message and code onto the operation; connect, unknown-host
	 * and socket-timeout failures get code 0; anything else gets 1; commandFailed is then posted
	 * without the cancellation check the other callbacks use.
	 */
	private void onOperationException( Exception e, Operation currentOperation )
	{
		e.printStackTrace();
		Log.e(TAG, ""+e);

		if( currentOperation != null )
		{
			currentOperation.setOperationException(e);
		}

		if( e instanceof ServerErrorException )
		{
			currentOperation.setErrorMessage(e.getMessage());
			currentOperation.setErrorCode(((ServerErrorException) e).getErrorCode());
		}
		else if(	e instanceof ConnectException
				|| 	e instanceof UnknownHostException
				|| 	e instanceof SocketTimeoutException
				)
		{
			currentOperation.setErrorCode(0);
		}
		else
		{
			currentOperation.setErrorCode(1);
		}

		if( currentOperation != null && currentOperation.mListener != null)
		{
			final Operation command = currentOperation;
			final IOperationListener listener = currentOperation.mListener;

			callbackOnProperThread(currentOperation, new Runnable() {
				@Override
				public void run() {
					if(listener != null)
						listener.commandFailed(command);
				}
			});
		}
	}

	/**
	 * Without an activity the callback runs at once on the current thread; with one it is posted
	 * via runOnUiThread and dropped if by then the activity is finishing or the fragment is
	 * detached.
	 */
	private static void callbackOnProperThread(final Operation operation, final Runnable runnable )
	{
		if( operation.mActivity == null)
		{
			runnable.run();
		}
		else
		{
			operation.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isUiValid(operation))
						runnable.run();
				}
			});
		}
	}

	/**
	 * Removes by equals from every worker's queue; an operation a worker has already taken is not
	 * affected.
	 */
	public void removeCommand( Operation command )
	{
		for(int i = 0; i < MAX_THREAD_NUM; i++)
		{
			LinkedBlockingQueue<Operation> commandQueue = mCommandThreadRunnables[i].getCommandsQueue();

			commandQueue.remove(command);
		}
	}

	public enum OperationCancelMode
	{
		INCLUDE_RUNNING_OPERATION,
		EXCLUDE_RUNNING_OPERATION;
	}

	private static boolean isUiValid(Operation command)
	{
		// Activity is either not set or not finishing, and
		// Fragment is either not set or is attached to activity => valid
		return (command.mActivity == null || !command.mActivity.isFinishing())
				&& (command.mFragment == null || command.mFragment.isAdded());
	}

	/**
	 * Only sets mOperationCancelled; nothing leaves the queues and a running execute is not
	 * interrupted, but queued operations are later skipped and the running one stops getting
	 * started, progress and completed callbacks. Operations marked isNonCancelable are left alone.
	 */
	public void cancelAllOperation(OperationCancelMode operationCancelMode)
	{
		int maxThreadNum = MAX_THREAD_NUM;
		for(int i = 0; i < maxThreadNum; i++)
		{
			if(mCommandThreadRunnables[i] == null)
				continue;

			Operation theRunningOperation = mCommandThreadRunnables[i].mRunningCommand;
			// Only INCLUDE_RUNNING_OPERATION flags the worker's current operation.
			if(operationCancelMode == OperationCancelMode.INCLUDE_RUNNING_OPERATION
					&& theRunningOperation != null &&
					!theRunningOperation.isNonCancelable)
				theRunningOperation.mOperationCancelled = true;

			LinkedBlockingQueue<Operation> commandQueue = mCommandThreadRunnables[i].getCommandsQueue();
			if(commandQueue == null)
				continue;

			for(Operation operation : commandQueue)
			{
				if(operation != null && !operation.isNonCancelable )
					operation.mOperationCancelled = true;
			}
		}
	}
}
