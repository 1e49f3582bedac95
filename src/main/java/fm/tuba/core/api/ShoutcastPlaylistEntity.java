/*
 * Turns a JSON array of song rows into a list of entries. Each entry gets an unescaped title,
 * album and artist, and a cover URL. When a row has no album image that can be scaled, the given
 * station image is used as the cover. Rows whose title is empty or the text "null" are skipped. If
 * parsing fails, the loop stops but the entries already added are kept.
 */
package fm.tuba.core.api;

import fm.tuba.core.Tuba;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoutcastPlaylistEntity {

    public ShoutcastPlaylistEntity() {
        data = new ArrayList<ShoutcastPlaylistEntry>();
    }

    private ArrayList<ShoutcastPlaylistEntry> data;

    public ShoutcastPlaylistEntity(String jsonData, String stationImage) {
        this();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonData);
            int size = jsonArray.length();
            Tuba.log(this, "" + size);
            // The log shows the row index i, not the count of kept entries, so skipped rows leave
            // gaps in the numbering.
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ShoutcastPlaylistEntry entry = new ShoutcastPlaylistEntry();
                // A missing field reads as empty, so one short row does not end the list.
                entry.title = StringEscapeUtils.unescapeHtml(jsonObject.optString("song_title"));
                if ("".equals(entry.title) || "null".equals(entry.title)) continue;
                entry.album = StringEscapeUtils.unescapeHtml(jsonObject.optString("album_title"));
                String albumImage = jsonObject.optString("album_image");
                // Without an album image that can be scaled, the station image is used and
                // smallCover stays null.
                if ("null".equals(albumImage) || "0".equals(albumImage) || "".equals(albumImage)
                        || DataSources.getScaledImageUrl(albumImage, Tuba.SMALL_COVER_SIZE) == null) {
	                entry.cover = stationImage;
                } else {
	                // For album image "x/y.png", the large cover is COVER_IMAGES followed by
	                // "x/y_", then LARGE_COVER_SIZE, then ".png". The small cover is built the
	                // same way with SMALL_COVER_SIZE.
	                entry.cover = DataSources.COVER_IMAGES + DataSources.getScaledImageUrl(albumImage, Tuba.LARGE_COVER_SIZE);
	                entry.smallCover = DataSources.COVER_IMAGES + DataSources.getScaledImageUrl(albumImage, Tuba.SMALL_COVER_SIZE);
                }
                entry.artist = StringEscapeUtils.unescapeHtml(jsonObject.optString("artist_name"));
                Tuba.log(this, (i + 1) + ". " + entry.title);
                data.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ShoutcastPlaylistEntry getItemAt(int position) {
        // Throws for a position outside 0 to size() - 1, as ArrayList.get does.
        return data.get(position);
    }

    public int size() {
        return data.size();
    }

    public static class ShoutcastPlaylistEntry {

        public String smallCover;
        public String title;
	    public String cover;
        public String album;
        public String artist;

    }

}
