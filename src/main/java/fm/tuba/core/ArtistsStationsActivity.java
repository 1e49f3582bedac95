/*
 * Configures the artists station list for StationsActivity: four segments whose index picks the
 * data source, with the popular segment shown first.
 */
package fm.tuba.core;

import com.garlaro.android.commons.NetImagesListView;

public class ArtistsStationsActivity extends StationsActivity 
{
	private static final int POPULAR = 1;
	private static final int SEGMENT_AZ = 3;

	@Override
	public int getDefaultSegment() {
		return POPULAR;
	}

	@Override
	public String[] getSegmentedLabels() {
		return getResources().getStringArray(R.array.artists_segments);
	}

	@Override
	public String[] getDataSources() {
		// The index order recommended, popular, new, A-Z must match the label array and the
		// segment constants above.
		return new String[]{"stations_artists_recommended", "stations_artists_popular", "stations_artists_new", "stations_artists_az"};
	}

	@Override
	public int getContentExpirationForSegment(int segment) {
		// a week for A-Z, a day otherwise (in ms)
		if(segment == SEGMENT_AZ)
			return NetImagesListView.ONE_WEEK;
		else
			return NetImagesListView.ONE_DAY;
	}

	@Override
	public boolean isFastScrollForSegment(int segment) {
		// Fast scroll is offered only on the alphabetical list.
		return segment == SEGMENT_AZ;
	}

	@Override
	public boolean isEndless(int segment) {
		return false;
	}
}
