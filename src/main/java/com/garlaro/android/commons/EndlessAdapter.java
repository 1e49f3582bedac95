/*
 * Wraps a list adapter and adds one extra row at the end while more data may still come. When that
 * row is first drawn, it shows a pending view and starts a background task. The task calls
 * cacheInBackground() off the UI thread, then appendCachedData() on the UI thread, and then
 * refreshes the list. The pendingView and keepOnAppending fields hold the state shared between
 * getView and the task.
 */
package com.garlaro.android.commons;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter for loading data and adding into listview
 *
 */
public abstract class EndlessAdapter extends AdapterWrapper {
	
	private Context context;
	/**
	 * Non-null while a load is running, so getView starts only one task at a time.
	 */
	private View pendingView = null;
	/**
	 * True while more rows may load, and getCount adds the extra row only then.
	 */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	/**
	 * The one-argument constructor leaves this at -1 and context null, so getPendingView throws
	 * unless it is overridden.
	 */
	private int pendingResource = -1;

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		super(wrapped);
		this.context = context;
		this.pendingResource = pendingResource;
	}

	public EndlessAdapter(ListAdapter wrapped) {
		super(wrapped);
	}

	protected abstract boolean cacheInBackground() throws Exception;

	protected abstract void appendCachedData();

	@Override
	public int getCount() {
		// For a wrapped adapter with 20 rows this returns 21, and position 20 is the pending row.
		return (keepOnAppending.get() ? super.getCount() + 1 : super
				.getCount());
	}

	public int getItemViewType(int position) {
		// The pending row is given IGNORE_ITEM_VIEW_TYPE, so the list does not recycle it as a
		// normal row.
		return ((position == getWrappedAdapter().getCount()) ? IGNORE_ITEM_VIEW_TYPE
				: super.getItemViewType(position));
	}

	public int getViewTypeCount() {
		return (super.getViewTypeCount() + 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;

		if (position == super.getCount() && keepOnAppending.get()) {
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				new AppendTask().execute();
			}

			result = pendingView;
		} else {
			result = super.getView(position, convertView, parent);
		}

		return (result);
	}

	/*
	 * Emits default pending view based on inflated resource.
	 * You can override method to provide custom view. 
	 */

	protected View getPendingView(ViewGroup parent) {
		if (context == null) {
			throw new RuntimeException(
					"You must either override getPendingView() or "
							+ "supply a pending View resource via the constructor");
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return (inflater.inflate(pendingResource, parent, false));
	}

	protected Context getContext() {
		return (context);
	}
	
	/*
	 * Default exception logger. 
	 */
	
	protected boolean onException(View pendingView, Exception e) {
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
		// Returning false drops the extra row and stops loading; an override can return true to
		// keep it.
		return (false);
	}

	class AppendTask extends AsyncTask<Void, Void, Exception> {
		private boolean append;

		@Override
		protected Exception doInBackground(Void... params) {
			Exception e = null;

			try {
				// Runs off the UI thread. The result decides whether another load follows; it is
				// applied on the UI thread, together with the data, so the count changes only there.
				append = cacheInBackground();
			} catch (Exception ex) {
				e = ex;
			}

			return (e);
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (e == null) {
				keepOnAppending.set(append);
				appendCachedData();
			} else {
				keepOnAppending.set(onException(pendingView, e));
			}

			// Clearing this lets the next getView call on the last row start a new load.
			pendingView = null;
			notifyDataSetChanged();
		}
	}
}
