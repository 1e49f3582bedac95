/*
 * Holds the song queue for one station, identified by type, id and an optional user station id,
 * and tracks which entry is playing. download fetches a batch of songs for the session and adds
 * them to the end of the queue. append also adds songs, and removeNextSongWithArtistId deletes
 * songs that come after the current one. Each entry gets its streamable URL separately through
 * downloadRealFilePath, which picks the AAC or the regular file server. Every method except
 * removeNextSongWithArtistId is synchronized on the playlist.
 */
package fm.tuba.core.api;

import com.garlaro.android.commons.Utils;

import fm.tuba.core.Tuba;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents playable playlist
 *
 */
public class TubaPlaylist {
	private int type;
	private String id;
	private String url;
	private String userStationId;

	// Playing control
    private int currentlyPlaying = -1;

	private ArrayList<TubaPlaylistEntry> entries;

	public TubaPlaylist(int type, String id, String userStationId) {
		this.type = type;
		this.id = id;
		this.userStationId = userStationId;
		entries = new ArrayList<TubaPlaylistEntry>();
		Tuba.log(this, "new TubaPlaylist: type=" + type + ", id=" + id);
	}

	public synchronized void append(TubaPlaylist pls) {
		Tuba.log(this, "append: " + pls.size());
		int size = pls.size();
		for (int i=0; i<size; i++) {
			entries.add(pls.getEntry(i));
		}
	}

	public void removeNextSongWithArtistId(String artistId) {
		Tuba.log(this, "removeNextSongWithArtistId: " + artistId);
		// The loop walks from the end down to the entry after currentlyPlaying. Each removal only
		// shifts entries the loop has already passed, and the current and earlier songs are never
		// touched. With currentlyPlaying at -1, every entry is checked.
		int indexToStart = getCurrentlyPlaying();
		int size = size();
		for (int i=size-1; i>indexToStart; i--) {
			if (entries.get(i).artistId.equals(artistId)) {
				entries.remove(i);
			}
		}
	}

	/**
	 * Download playlist details from API
	 *
	 * @param tubaSession session used for the request
	 * @return true if the playlist was downloaded and parsed
	 */
	public synchronized boolean download(TubaSession tubaSession) {
		boolean result = true;
		Tuba.log(this, "download");

		// The URL is rebuilt on every call from the session's current id. userStationId, when set,
		// is added as user_id.
		url = DataSources.ACCOUNT_SERVER + "_getDynamicPlaylist&format=json&sessionid=" + tubaSession.getSessionId() + "&id=" + id + "&type=" + type;
		if (userStationId != null) {
			url += ("&user_id=" + userStationId);
		}

		String response = null;
		try {
			response = Utils.stringWithContentsOfURL(url);
		} catch (Utils.StringWithContentsOfUrlException e) {
			// A failed fetch invalidates the shared session and returns false, leaving entries
			// unchanged.
			Tuba.log(this, "Error 404 for " + url);
			tubaSession.invalidate();
			return false;
		}

		if (response != null) {
			try {
				Tuba.log(this, response);
				JSONArray jsonArray = new JSONArray(response);
				int size = jsonArray.length();
				// Each row is a positional array: artist id, artist, song id, title, album, album
				// image and file path. New entries go after any already present, so repeated
				// downloads make the queue longer.
				for (int i=0; i<size; i++) {
					JSONArray JSONPlaylistEntry = jsonArray.getJSONArray(i);

					TubaPlaylistEntry entry = new TubaPlaylistEntry();
					entry.artistId = JSONPlaylistEntry.getString(0);
					entry.artist = StringEscapeUtils.unescapeHtml(JSONPlaylistEntry.getString(1));
					entry.songId = JSONPlaylistEntry.getString(2);
					entry.title = StringEscapeUtils.unescapeHtml(JSONPlaylistEntry.getString(3));
					entry.album = StringEscapeUtils.unescapeHtml(JSONPlaylistEntry.getString(4));
					String albumImage = JSONPlaylistEntry.getString(5); // "0" "null" "" or String
					// Without an album image, one placeholder is chosen and both sizes are made
					// from it, so cover and smallCover show the same image.
					if ("null".equals(albumImage) || "0".equals(albumImage) || "".equals(albumImage)) {
                        String coverPlaceholder = DataSources.getRandomPlaceholderUrl();
						entry.cover = DataSources.getScaledImageUrl(coverPlaceholder, Tuba.LARGE_COVER_SIZE);
						entry.smallCover = DataSources.getScaledImageUrl(coverPlaceholder, Tuba.SMALL_COVER_SIZE);
                    } else {
                        entry.cover = DataSources.COVER_IMAGES + DataSources.getScaledImageUrl(albumImage, Tuba.LARGE_COVER_SIZE);
                        entry.smallCover = DataSources.COVER_IMAGES + DataSources.getScaledImageUrl(albumImage, Tuba.SMALL_COVER_SIZE);
                    }

					entry.file = JSONPlaylistEntry.getString(6);

					entries.add(entry);
				}

                // update playlist info
                currentlyPlaying = -1;
			} catch (JSONException e) {
				// A malformed row ends parsing with false. Rows already parsed stay in entries,
				// and currentlyPlaying is not reset.
				result = false;
				e.printStackTrace();
			}
		} else {
			result = false;
		}

		return result;
	}

	public synchronized int size() {
		return entries.size();
	}

	public synchronized TubaPlaylistEntry getEntry(int position) {
		// Returns null only when the list is empty; on a non-empty list an out-of-range position
		// throws.
		return entries.size() > 0 ? entries.get(position) : null;
	}

    /**
     * -1 means no entry is playing; download sets it back to -1 after a successful parse.
     */
    public synchronized int getCurrentlyPlaying() {
        return currentlyPlaying;
    }

    public synchronized void setCurrentlyPlaying(int currentlyPlaying) {
        this.currentlyPlaying = currentlyPlaying;
    }

    public static class TubaPlaylistEntry {
		/**
		 * Path to mp3 file
		 */
		public String file;
		/**
		 * Full URL of the audio file on the file server
		 */
		public String realFilePath;
		public String cover;
		public String smallCover;
		public String album;
		public String artist;
		public String title;
		public String songId;
		public String artistId;
		
		public boolean downloadRealFilePath(TubaSession tubaSession) {
			boolean result = false;
			Tuba.log(this, "downloadRealFilePath - session: " + tubaSession.getSessionId());

			// decides whether the low-quality aac variant is requested
			boolean useLowQualityAac = (Tuba.getInstance().isLowQualitySupported() && !Tuba.getInstance().isAudioHighQuality());
			
			// compose filepath with possible _24.aac suffix
			String filePath = file;
			// With low quality on, "a/b.mp3" becomes "a/b_24.aac". Files that do not end in .mp3
			// are requested unchanged. The same flag later picks the AAC file server, so the file
			// and the server always match.
			if (useLowQualityAac && filePath.endsWith(".mp3")) {
				filePath = filePath.substring(0, filePath.length() - 4) + "_24.aac";
			}

			String url = DataSources.ACCOUNT_SERVER + "_getSongUrl&format=json&sessionid=" + tubaSession.getSessionId() + "&id=" + songId + "&filename=" + filePath;
			
			String response = null;
			try {
				response = Utils.stringWithContentsOfURL(url);
			} catch (Utils.StringWithContentsOfUrlException e) {
				tubaSession.invalidate();
				return false;
			}
			
			// A null response leaves result false and realFilePath unchanged.
			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					// The "link" value in the response is a path that is added after the chosen
					// file server's base URL.
					String fileServerUrl = (useLowQualityAac) ? tubaSession.getFileServerAac() : tubaSession.getFileServer();
					realFilePath = fileServerUrl + json.getString("link");
					Tuba.log(this, "realFilePath=" + realFilePath);
					result = true;
				} catch (JSONException e) {
					result = false;
					e.printStackTrace();
				}
			}
			
			return result;
		}
		
	}

}
