/*
 * Abstract list screen that inflates its layout into itself and wires the ListView with R.id.list,
 * an optional footer, the adapter and itself as click handler. Subclasses supply loadData;
 * onTabShow calls it without forcing a download. onTabHide stops all work started for the tab and
 * clears the station adapter's image cache. The progress dialog can be cancelled, and cancelling
 * it stops the string downloader.
 */
package com.garlaro.android.commons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.adapters.StationsListAdapter;

public abstract class NetImagesListView extends RelativeLayout implements AdapterView.OnItemClickListener {

	/**
	 * Milliseconds; ONE_WEEK is 604800000, which still fits in an int.
	 */
	public static final int ONE_DAY = 24 * 60 * 60 * 1000;
	public static final int ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
	
	protected int contentExpiration = ONE_WEEK;
	
	protected Activity activity;	
	protected ListView listView;
	protected RelativeLayout rootLayout;
	protected String data;
	protected String dataSource;
	protected StringDownloader downloader;
	protected ListAdapter adapter;
	protected ProgressDialog progressDialog;
	
	public void setContentExpiration(int expiration) {
		contentExpiration = expiration;
	}
	
	public NetImagesListView(Activity context, String dataSource, ListAdapter adapter, int layout) {
		super(context);
		activity = context;
		this.dataSource = dataSource;
		// With attachToRoot true, inflate returns this view, so rootLayout is this; the layout
		// must hold a ListView with id list.
		rootLayout = (RelativeLayout)LayoutInflater.from(context).inflate(layout, this, true);
		this.adapter = adapter;
		
		listView = (ListView)rootLayout.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		
		// The footer goes on before setAdapter, since older platform versions reject addFooterView
		// after an adapter is set.
		View tail = getListFooterView(context);
    	if (tail != null) {
    		listView.addFooterView(tail);
    	}
		
    	listView.setAdapter(adapter);
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		listView.setOnScrollListener(listener);
	}
	
	/**
	 * Hook for subclasses; null means no footer.
	 */
	protected View getListFooterView(Context context) {
		return null;
	}
	
    protected void cancelDownload() {
    	if (downloader != null) {
    		downloader.cancel();
    	}
    }
    
	protected void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Builds a new dialog on each call; the back key runs cancelDownload.
	 */
	protected void showProgress() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(activity.getResources().getText(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelDownload();
			}
		});
		progressDialog.show();
	}
    
	public void onTabShow() {
        loadData(false);       
    }
	
	public void onTabHide() {
		Tuba.getInstance().dismissNetworkErrorDialog();
		// Clears the shared image queue for every user of the downloader, not just this view.
		ImageDownloader.getInstance().cancelTasks();
		
		cancelDownload();	
		hideProgress();
		
		if (adapter != null && adapter instanceof StationsListAdapter) {
			((StationsListAdapter)adapter).clearImageCache();
		}
	}
	
	protected abstract void loadData(boolean forceDownload);
	
}
