/*
 * Base for one unit of background work: subclasses implement init, execute and clean, and report
 * results through the IOperationListener. The constructor copies the service, or the activity and
 * fragment, out of an OperationContext. getRawResponseWithoutTokenValidation uses the DataSource
 * policy to choose between a network call through ConnectionUtil.connect and reading a cache file
 * named after the subclass. The network path passes that same file name to connect, which writes
 * the response under it. getRawResponse wraps this and logs the user out when the server reports
 * an expired access token.
 */
package no.talrimex.faktura.network.framework;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.ui.DispatcherActivity;
import no.talrimex.faktura.util.AccessTokenExpiredException;

public abstract class Operation {

	public static final int PRIORITY_NORMAL = 0;
	public static final int PRIORITY_MAX = 1;
	public static final int ERROR_CODE_NO_NET = 0;
	public static final int ERROR_CODE_INTERNAL_ERROR = 1;

	/**
	 * This is 300,000 ms, or five minutes. A cache file modified within that window counts as
	 * fresh for DataSource.FRESH_CACHE.
	 */
	private static final long FRESH_CACHE_MAX_AGE_IN_MILIS = 1000 * 60 * 5;

	public static class OperationContext {
		/*
		 * Either the service or the activity (with an optional fragment) is
		 * set, never both.
		 */

		public final Activity mActivity;
		public final Fragment mFragment;
		public final Service mService;

		public OperationContext(Service service) {
			mService = service;
			mActivity = null;
			mFragment = null;
		}

		public OperationContext(Activity activity) {
			mActivity = activity;
			mFragment = null;
			mService = null;
		}
		
		public OperationContext(Activity activity, Fragment fragment) {
            mActivity = activity;
            mFragment = fragment;
            mService = null;
        }

		/**
		 * Returns the service when one is set, otherwise the activity. With the service
		 * constructor this is never null.
		 */
		public Context getContext() {

			if (mService != null) {
				return mService;
			} else {
				return mActivity;
			}
		}
	}

	public boolean isNonCancelable = false;
	protected OperationContext mOperationContext;
	protected IOperationListener mListener;

	private String errorMessage;
	public Context mContext;
	public Service mService;
	public Activity mActivity;
	public Fragment mFragment;
	private DataSource mDataSource = DataSource.FRESH_CACHE;

	private Exception operationException = null;

	protected int mPriority = PRIORITY_NORMAL;

	/**
	 * Set when the operation has been cancelled.
	 */
	public boolean mOperationCancelled = false;

	private int mErrorCode = -1;

	/**
	 * The context must not be null. mContext is the service when one is set, otherwise the
	 * activity, and the activity fields stay null for service-based operations.
	 */
	public Operation(OperationContext context, IOperationListener listener) {

		mOperationContext = context;
		if (context.mService != null) {
			mContext = context.mService;
			mService = context.mService;
		} else {
			mContext = context.mActivity;
			mActivity = context.mActivity;
			mFragment = context.mFragment;
		}
		mListener = listener;
	}

	/**
	 * @return errormessage if present
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Reads the "debug" flag from the private "debug" preferences, defaulting to false. It
	 * dereferences mContext, so it must not run after destroy().
	 */
	protected boolean getDebugStatus() {
		return mContext.getSharedPreferences("debug",
				Context.MODE_PRIVATE).getBoolean("debug", false);
	}

	public int getPriority() {
		return mPriority;
	}
	
	public void setPriority(int priority) {
		mPriority = priority;
	}

	public abstract void init() throws Exception;

	public abstract void execute() throws Exception;

	public abstract void clean() throws Exception;

	/**
	 * After this call, getDebugStatus and any network fetch through getRawResponse fail, since
	 * both use mContext.
	 */
	public void destroy() {
		mContext = null;
		mListener = null;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setDatasDataSource(DataSource Source) {
		mDataSource = Source;
	}

	public void setOperationException(Exception exception) {
		operationException = exception;
	}

	public Exception getOperationException() {
		return operationException;
	}

	/**
	 * Asks AppUtil about the same per-class file name that the network path writes to.
	 */
	public DataSource getCacheAvailabilityLevel() {
		return AppUtil.getAvailabilityLevel(getCacheFileName());
	}

	/**
	 * All instances of one subclass share one cache file, for example a class named InvoiceList
	 * uses "InvoiceList.txt". Subclasses that need separate caches override this.
	 */
	protected String getCacheFileName() {
		return this.getClass().getSimpleName() + ".txt";
	}

	/**
	 * An expired token is swallowed here: the user is logged out and the method returns null. Any
	 * other exception from the fetch still propagates to the caller.
	 */
	protected String getRawResponse(String urlString, String method,
			HashMap<String, String> params, byte[] postParams,
			String actionString) throws Exception {

		String rawResponseData = null;
		try {
			rawResponseData = getRawResponseWithoutTokenValidation(urlString,
					method, params, postParams, actionString);

		} catch (AccessTokenExpiredException e) {
			Log.d("Access token", "Access token expired on server");
			logoutUserAfterAccessTokenExpired();
		}

		return rawResponseData;
	}

	protected String getRawResponseWithoutTokenValidation(String urlString,
			String method, HashMap<String, String> params, byte[] postParams,
			String actionString) throws Exception {

		String rawResponseData = null;

		File cacheFile = new File(TelenorConstants.CACHE_DIR + "/"
				+ getCacheFileName());

		File prevCacheFile = new File(
				TelenorConstants.CACHE_DIR_OLD + "/" + getCacheFileName());

		// Network is used when SERVER is requested, when FRESH_CACHE finds no file modified in the
		// last five minutes, or when CACHE finds neither the current nor the previous-directory
		// file. For example, under FRESH_CACHE a file written ten minutes ago forces a network
		// call, while under CACHE it is simply read.
		if ((mDataSource == DataSource.SERVER)
				|| (mDataSource == DataSource.FRESH_CACHE && !isFresh(cacheFile))
				|| (mDataSource == DataSource.CACHE && !cacheFile.exists() && !prevCacheFile
						.exists())) {

			InputStream strm = ConnectionUtil.connect(urlString, method, params,
					postParams, getCacheFileName(), actionString,
					getDebugStatus());

			rawResponseData = AppUtil.readStream(strm);
		} else {

			// The current cache directory wins, and the previous directory's file is the fallback.
			if (cacheFile.exists()) {
				rawResponseData = AppUtil.readFile(cacheFile);
			} else {
				rawResponseData = AppUtil.readFile(prevCacheFile);
			}
		}

		return rawResponseData;
	}

	private boolean isFresh(File cacheFile) {
		return cacheFile.exists()
				&& cacheFile.lastModified() > System.currentTimeMillis()
						- FRESH_CACHE_MAX_AGE_IN_MILIS;
	}

	/**
	 * Only acts for activity-based operations; with a service context nothing happens.
	 * DispatcherActivity is started with the ACCESS_TOKEN_EXPIRED extra and the clear-top flags,
	 * and then the current activity is finished.
	 */
	protected void logoutUserAfterAccessTokenExpired() {
		if (mActivity != null) {
			UserManager userManager = UserManager.getInstance();
			userManager.logoutLocally();

			Intent intent = new Intent(mActivity, DispatcherActivity.class);
			intent.putExtra("ACCESS_TOKEN_EXPIRED", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);

			// Finish this activity.
			mActivity.finish();
		}
	}

}
