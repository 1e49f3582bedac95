/*
 * Reuses the artist stations screen, changing only the data source names it loads, one for each
 * segment.
 */
package fm.tuba.core;

/**
 * Genre stations, in the same segments as the artist stations.
 */
public class GenresStationsActivity extends ArtistsStationsActivity {

	@Override
	public String[] getDataSources() {
		return new String[]{"stations_genres_recommended", "stations_genres_popular", "stations_genres_new", "stations_genres_az"};
	}
}
