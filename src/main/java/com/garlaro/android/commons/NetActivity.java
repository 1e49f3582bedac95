/*
 * Activity base class that gives subclasses one reusable progress dialog and one reusable error
 * dialog. startWithProgress shows a cancellable progress dialog whose cancel stops an AccountAPI
 * call, then starts the call. showError hides the progress dialog and then builds or updates the
 * error dialog on the UI thread, so background callbacks can call it.
 */
package com.garlaro.android.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;

public class NetActivity extends Activity {

	/**
	 * Built on the first showError. Later calls change only the message; the buttons keep the
	 * runnables and quit title from the first call.
	 */
	private AlertDialog errorDialog;
	private ProgressDialog progressDialog;
	
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Reuses the single dialog and dismisses it first if it is showing. With a null onCancel the
	 * dialog cannot be cancelled.
	 */
	public void showProgress(final String text, final Runnable onCancel) {
		Tuba.log(this, "showProgress: " + text);
		
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		} else if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (onCancel != null) {
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					onCancel.run();
				}
			});
		} else {
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(text);
		progressDialog.show();
	}

	public void showError(final int errorCode, final String detailedError, final Runnable retry, final Runnable quit, final String quitTitle) {
		// No dialog is shown for an activity that is finishing.
		if (!isFinishing()) {
			hideProgress();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (errorDialog == null) {
						AlertDialog.Builder b = new AlertDialog.Builder(NetActivity.this);
						b.setTitle(R.string.app_name);
						
						if (retry != null) {
							b.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									retry.run();
								}
							});
						}
								
						// Added even when quit is null; a click then only closes the dialog.
						b.setNegativeButton(quitTitle, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (quit != null) {
									quit.run();
								}
							}
						});
						// Back cancels the dialog without running retry or quit.
						b.setCancelable(true);
						
						errorDialog = b.create();
					} else if (errorDialog.isShowing()) {
						errorDialog.dismiss();
					}
					errorDialog.setMessage(detailedError);
					errorDialog.show();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void startWithProgress(int textResource, AccountAPI.AccountAPICall call) {
		startWithProgress(getString(textResource), call);
	}
	
	/**
	 * call must not be null, since start is called on it directly. The dialog is shown before the
	 * call starts.
	 */
	protected void startWithProgress(String text, final AccountAPI.AccountAPICall call) {
		showProgress(text, new Runnable() {
			
			@Override
			public void run() {
				if (call != null) {
					call.cancel();
				}
			}
		});
		call.start();
	}
	
}
