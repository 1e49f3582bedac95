/*
 * Loads a station list page by page for an endless list. cacheInBackground fetches the next page
 * and keeps it in appendData. appendCachedData then merges that page into stationsListEntity and
 * hands the whole entity to the wrapped StationsListAdapter.
 */
package fm.tuba.core.adapters;

import android.content.Context;
import android.os.SystemClock;

import com.garlaro.android.commons.EndlessAdapter;
import com.garlaro.android.commons.StringDownloader;

import fm.tuba.core.Tuba;
import fm.tuba.core.api.DataSources;
import fm.tuba.core.api.StationsListEntity;

public class AZEndlessAdapter extends EndlessAdapter {

	private StationsListAdapter stationsAdapter;
	private StationsListEntity appendData;
	private StationsListEntity stationsListEntity;
	/**
	 * This counts pages, not items: it grows by one for each non-empty page, so after two pages
	 * the request ends with "&offset=2".
	 */
	private int offset = 0;
	private String dataSourceUrl;
	private String dataSource;

	public AZEndlessAdapter(Context context, StationsListAdapter wrapped, int pendingResource, String dataSource) {
		super(context, wrapped, pendingResource);
		stationsAdapter = wrapped;
		dataSourceUrl = DataSources.getDataSourceUrl(dataSource);
		this.dataSource = dataSource;
	}

	public StationsListEntity getStationsListEntity() {
		return stationsListEntity;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		String url = dataSourceUrl + "&offset=" + offset;
		Tuba.log(this, "cacheInBackground, url=" + url);
		String content = StringDownloader.download(url);
		Tuba.log(this, "content: " + content);
		// A failed download pauses 4 s, clears appendData and still returns true, so loading is
		// tried again and nothing is appended. Only an empty page ends the list.
		boolean hasMore = true;
		if (content == null) {
			Tuba.log(this, "wait and retry...");
			appendData = null;
			SystemClock.sleep(4000);
		} else {
			appendData = new StationsListEntity(content, dataSource);
			if (appendData.getSize() == 0) {
				Tuba.log(this, " end of list");
				hasMore = false;
			} else {
				offset++;
			}
		}
		return hasMore;
	}

	@Override
	protected void appendCachedData() {
		Tuba.log(this, "appendCachedData");
		// The first page becomes the entity itself and later pages are appended to it. The wrapped
		// adapter always receives the same growing entity.
		if (appendData != null) {
			if (stationsListEntity == null) {
				stationsListEntity = appendData;
			} else {
				stationsListEntity.append(appendData);
			}
			stationsAdapter.setContent(stationsListEntity);
		}
	}

}
