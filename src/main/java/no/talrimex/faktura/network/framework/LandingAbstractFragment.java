/*
 * Base fragment for screens that run Operations and show a full-screen progress dialog and toasts
 * through runnables that callers post. onAttach keeps the host activity, locks it to portrait,
 * takes the SlideInterface if the activity implements one, and registers a receiver that finishes
 * the activity when the device locale changes. queueCommand either runs an operation inline or
 * hands it to the OperationController singleton while remembering it. onDetach tears this down in
 * order: it hides the dialog, nulls the runnables, removes the remembered operations from the
 * controller and unregisters the receiver.
 */
package no.talrimex.faktura.network.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Vector;

import no.talrimex.faktura.R;
import no.talrimex.faktura.util.SlideInterface;

public abstract class LandingAbstractFragment extends Fragment {

	protected Dialog mDialog;
	protected Dialog mProgressBar = null;

	/**
	 * Subclasses react to dialog cancellation by overriding dialogCancelled rather than by
	 * replacing this listener. onDetach sets the listener to null.
	 */
	protected DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface arg0) {

			// Call the method so that sub ui can handle the things..
			dialogCancelled();
		}
	};

	protected Runnable mShowProgressNonCancellableRunnable = new Runnable() {

		@Override
		public void run() {
			LandingAbstractFragment.this.show(false);
		}
	};

	protected Runnable mShowProgressCancellableRunnable = new Runnable() {

		@Override
		public void run() {
			LandingAbstractFragment.this.show(true);
		}
	};

	private LayoutInflater mInflater;

	/**
	 * Meant to be posted to the UI thread after mToastMessage is set. The text is read when the
	 * runnable runs, not when it is posted.
	 */
	Runnable mShowToast = new Runnable() {

		@Override
		public void run() {
			Toast mToast = Toast.makeText(mActivity, "", Toast.LENGTH_LONG);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.setText(mToastMessage);
			mToast.show();
		}
	};

	public AssetManager assetManager;
	private String mToastMessage;
	private Activity mActivity;
	private SlideInterface mToggleSlide;
	/**
	 * Holds the operations queued asynchronously by this fragment, so that clearQueue can withdraw
	 * them from the controller when the fragment detaches.
	 */
	private Vector<Operation> mQueueVector = new Vector<Operation>(1);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Register for local change broadcast.
		IntentFilter localChangeIntentFilter = new IntentFilter();
		localChangeIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		activity.registerReceiver(mLocalChangeReceiver,
				localChangeIntentFilter);
		assetManager = activity.getAssets();
		if (activity instanceof SlideInterface) {
			mToggleSlide = (SlideInterface) activity;
		}
	}

	public void toggle() {
		if (mToggleSlide != null) {
			mToggleSlide.togle();
		}
	}

	protected void dialogCancelled() {

	}

	private boolean isScreenInForeGround() {
		// Check if your activity or context is null.
		return mActivity != null && !mActivity.isFinishing();
	}

	/**
	 * Builds a new dialog only when none is currently showing, so repeated posts do not stack
	 * dialogs. The dialog is always cancelable regardless of the argument. Cancelling it with back
	 * hides it and forwards onBackPressed to the activity. Any exception, for example from a
	 * detached or finishing activity, is printed and ignored.
	 */
	private void show(boolean isCancelable) {

		try {
			if (mProgressBar == null || !mProgressBar.isShowing()) {

				if (mInflater == null) {
					mInflater = LayoutInflater.from(mActivity
							.getApplicationContext());
				}
				View progressBarView = mInflater.inflate(
						R.layout.progressbar, null);
				ProgressBar progressBar = (ProgressBar) progressBarView
						.findViewById(R.id.progressview);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setClickable(false);
				mProgressBar = new Dialog(mActivity,
						android.R.style.Theme_Translucent_NoTitleBar);
				mProgressBar.setCancelable(true);
				mProgressBar
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								hide();
								getActivity().onBackPressed();
							}
						});

				mProgressBar.setContentView(progressBarView);
				mProgressBar.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also clears the field, so the next show() builds a fresh dialog.
	 */
	private void hide() {
		if(mProgressBar != null) {
			mProgressBar.dismiss();
			mProgressBar = null;
		}
	}

	@Override
	public void onDetach() {

		mCancelListener = null;
		hide();
		mProgressBar = null;
		nullifyRunnables();
		clearQueue();
		// UnRegister for local change broadcast.
		try {
			// This is inside a try because unregisterReceiver throws when the receiver is not
			// registered.
			mActivity.unregisterReceiver(mLocalChangeReceiver);

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDetach();
	}

	private void nullifyRunnables() {
		mShowProgressNonCancellableRunnable = null;
		mShowToast = null;
		mShowProgressCancellableRunnable = null;
	}

	/**
	 * With asynch true, the command is run by OperationController and tracked for removal on
	 * detach. With false, init, execute and clean run on the calling thread, and the first
	 * exception stops the sequence and is only printed. In both cases the soft keyboard is hidden
	 * first, which needs mActivity to be attached.
	 */
	public void queueCommand(Operation command, boolean asynch) {

		AppUtil.hidekeyBoard(mActivity, mActivity.getWindow().getDecorView());
		try {
			if (asynch) {
				mQueueVector.add(command);
				OperationController controller = OperationController
						.getInstance();
				controller.queueCommand(command);
			} else {
				command.init();
				command.execute();
				command.clean();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every tracked command is removed from the controller, then the vector is dropped. This is
	 * meant to run once, from onDetach.
	 */
	private void clearQueue() {
		for (int i = 0; i < mQueueVector.size(); i++) {
			OperationController ctrl = OperationController.getInstance();
			ctrl.removeCommand(mQueueVector.get(i));
		}
		mQueueVector.clear();
		mQueueVector = null;
	}

	private BroadcastReceiver mLocalChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			mActivity.finish();
		}
	};

	/**
	 * Returns true, and shows the no-connection alert, only when AppUtil classifies the exception
	 * as a network error. Otherwise it returns false so the caller can handle the exception
	 * itself.
	 */
	public boolean handleIfGenericError(Exception e) {
		boolean isGenericError = false;
		if (AppUtil.isThisNetworkError(e)) {
			isGenericError = true;
			AppUtil.showAlertDialog(getActivity(),
					getString(R.string.network_error_no_connection_popup_title), null);
		}

		return isGenericError;
	}

}
