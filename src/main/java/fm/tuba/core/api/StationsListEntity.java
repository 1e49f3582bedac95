/*
 * Builds one page of stations from API JSON, either a list response or a single pushed station.
 * For list responses it also groups consecutive stations by the first character of their name into
 * sections. For each section it records the character and the index of its first station, which
 * lets a caller jump to that section. getImage turns each station's image into a full URL, usually
 * scaled to the small size. The URL depends on the list the data came from, the station type and
 * whether a full image is given. append merges later pages into the station data only.
 */
package fm.tuba.core.api;

import android.text.Html;

import fm.tuba.core.Tuba;
import fm.tuba.core.service.PlaybackService;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents one page of API response
 *
 */
public class StationsListEntity {
    /**
     * Stations in the order they were received; getStation and getSize index into this list.
     */
    private ArrayList<Station> data;
    /**
     * Runs parallel to indexesPositions: entry k is the first character of section k, and
     * indexesPositions entry k is the position in data of that section's first station.
     */
    private ArrayList<String> indexes = new ArrayList<String>();
    private ArrayList<Integer> indexesPositions = new ArrayList<Integer>();

    public StationsListEntity() {
        data = new ArrayList<Station>();
    }

    /**
     * When jsonArray is given it is used as it is and jsonData is ignored. defaultDataSource is a
     * DataSources list key; it picks the image servers and turns on the my-stations handling.
     */
    public StationsListEntity(String jsonData, JSONArray jsonArray, String defaultDataSource) {
        Tuba.log(this, "StationsListEntity cor");
        data = new ArrayList<Station>();
        try {
            if (jsonArray == null) {
                // Returns null when the text is neither form, which gives an empty page.
                jsonArray = checkforJSONobject(jsonData);
            }
            int size = jsonArray == null ? 0 : jsonArray.length();
            // lastChar starts as a space and currentSection at -1, so the first station whose name
            // starts with any other character opens section 0.
            char lastChar = ' ';
	        int numberInSection = 0;
	        String fullImg = null;
            int currentSection = -1;
	        for (int i = 0; i < size; i++) {
	            Station station = new Station();
	            JSONObject jsonObject = jsonArray.getJSONObject(i);
	            station.id = jsonObject.getString("radio_id");
	            if (jsonObject.has("radio_type")) station.type = jsonObject.getInt("radio_type");
	            // My-station rows are forced to TYPE_USERS and the current account's user name. A
	            // user_login field below still overrides that name.
	            if (DataSources.STATIONS_MY.equals(defaultDataSource)) {
		            station.type = PlaybackService.TYPE_USERS;
		            station.userName = Tuba.getInstance().getAccountAPI().getUserName();
	            }
	            String img = jsonObject.getString("radio_img");
				// fullImg is set again for every row, so one station's full image never carries
				// over to the next.
				fullImg = jsonObject.has("radio_full_img") ? jsonObject.getString("radio_full_img") : null;
	            station.image = getImage(img, station.type, fullImg, defaultDataSource);

	            station.name = StringEscapeUtils.unescapeHtml(jsonObject.getString("radio_name"));
	            // The text is unescaped and stripped of HTML. If the result is not "null", it goes
	            // through Html.fromHtml once more, which turns markup that was itself escaped in
	            // the source into plain text.
	            if (jsonObject.has("radio_description")) {
	                station.description = Html.fromHtml(StringEscapeUtils.unescapeHtml(jsonObject.getString("radio_description"))).toString();
	                if ("null".equals(station.description)) {
	                    station.description = "";
	                } else {
	                    station.description = Html.fromHtml(station.description).toString();
	                }
	            }
	            if (jsonObject.has("user_id")) station.userId = jsonObject.getString("user_id");
	            if (jsonObject.has("user_login")) station.userName = jsonObject.getString("user_login");
	            if (jsonObject.has("radio_pid")) station.pid = jsonObject.getString("radio_pid");
	            // If an artists array is present, its names joined by ", " replace any description
	            // read above: names "A" and "B" give "A, B".
	            if (jsonObject.has("artists")) {
	                JSONArray artists = jsonObject.getJSONArray("artists");
	                StringBuffer buffer = new StringBuffer();
	                int number = artists.length();
	                for (int j = 0; j < number; j++) {
	                    JSONObject artistObj = artists.getJSONObject(j);
	                    String artistName = artistObj.getString("artist_name");
	                    buffer.append(artistName);
	                    if (j < number - 1) buffer.append(", ");
	                }
	                station.description = buffer.toString();
	            }
                // a new section starts whenever the first letter of the name changes
                char newChar = station.name.charAt(0);
                // Sections follow the input order and compare exact characters. "Alpha", "Apex",
                // "Beta" give indexes ["A","B"], positions [0,2] and section numbers 0, 0, 1.
                // "Alpha", "Beta", "Apple" would open a second "A" section, and "a" and "A" count
                // as different.
                if (newChar != lastChar) {
                    numberInSection = 0;
                    currentSection++;
                    indexesPositions.add(data.size());
                    indexes.add(String.valueOf(newChar));
                }
                station.sectionNumber = currentSection;
                lastChar = newChar;
                data.add(station);
                numberInSection++;
	        }
        } catch (JSONException e) {
            // A missing required field, such as radio_id, radio_img or radio_name, ends parsing
            // here. The stations and sections added so far are kept.
            e.printStackTrace();
        }
    }

    public StationsListEntity(String jsonData, String defaultDataSource) {
        this(jsonData, null, defaultDataSource);
    }

    /**
     * Accepts either an object holding the array under "records" or a bare array. If reading it as
     * an object fails for any reason, including a missing "records", the text is read again as an
     * array. If that fails too, the method returns null.
     */
    public JSONArray checkforJSONobject(String jsonData) {
        JSONArray jsonArray = null;
        Boolean jsonExcept = false;
        try {
           JSONObject json = new JSONObject(jsonData);
            jsonArray = json.getJSONArray("records");
        }catch (JSONException e){
            jsonExcept = true;
        }

        if(jsonExcept){
            try {
                jsonArray = new JSONArray(jsonData);
            }catch (JSONException e){

            }
        }

        return jsonArray;
    }

    /**
     * Parses one station object that uses the push field names (id, type, img, full_img, name,
     * description) into a one-station list. The fromPush flag only selects this overload. No
     * sections are recorded, so getSectionsNames returns an empty array.
     */
    public StationsListEntity(String jsonData, boolean fromPush) {
        Tuba.log(this, "StationsListEntity from push");
        data = new ArrayList<Station>();
        String fullImg = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
                Station station = new Station();
                station.id = jsonObject.getString("id");
                if (jsonObject.has("type")) station.type = jsonObject.getInt("type");
                String img = jsonObject.getString("img");
	            if (jsonObject.has("full_img")) fullImg = jsonObject.getString("full_img");
                // With a null list key, getImage uses the scaled full image when full_img is
                // present. Otherwise it chooses an image server by station type.
                station.image = getImage(img, station.type, fullImg, null);

                station.name = StringEscapeUtils.unescapeHtml(jsonObject.getString("name"));
                if (jsonObject.has("description")) {
                    station.description = Html.fromHtml(StringEscapeUtils.unescapeHtml(jsonObject.getString("description"))).toString();
                    if ("null".equals(station.description)) {
                        station.description = "";
                    } else {
                        station.description = Html.fromHtml(station.description).toString();
                    }
                }

                if (jsonObject.has("user_id")) station.userId = jsonObject.getString("user_id");
                if (jsonObject.has("user_login")) station.userName = jsonObject.getString("user_login");
                if (jsonObject.has("radio_pid")) station.pid = jsonObject.getString("radio_pid");
                if (jsonObject.has("artists")) {
                    JSONArray artists = jsonObject.getJSONArray("artists");
                    StringBuffer buffer = new StringBuffer();
                    int number = artists.length();
                    for (int j = 0; j < number; j++) {
                        JSONObject artistObj = artists.getJSONObject(j);
                        String artistName = artistObj.getString("artist_name");
                        buffer.append(artistName);
                        if (j < number - 1) buffer.append(", ");
                    }
                    station.description = buffer.toString();
                }
                data.add(station);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class Station {

        /**
         * Stays -1 when the JSON gives no type and the row is not from my stations.
         */
        public int type = -1;
        public String id;
        public String name;
	    public String description;
	    public String userName;
	    public String userId;
        public String image;
        /**
         * Index into indexes and indexesPositions of this station's section. Only the list
         * constructor sets it.
         */
        public int sectionNumber;
        public String pid;

        @Override
        public String toString() {
            return "id=" + id + ", name=" + name + ", userId=" + userId + ", type=" + type;
        }

    }

    /**
     * Appends the stations of another StationsListEntity
     *
     * @param stationsListEntity list whose stations are added
     */
    public void append(StationsListEntity stationsListEntity) {
        // Only stations are copied. indexes and indexesPositions still describe this list's own
        // stations, and appended stations keep the sectionNumber from their own page. The same
        // Station objects end up in both lists.
        ArrayList<Station> stations = stationsListEntity.data;
        int size = stations.size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                data.add(stations.get(i));
            }
        }
    }

    public Station getStation(int position) {
        return data.get(position);
    }

    public int getSize() {
        return data.size();
    }

    public Object[] getSectionsNames() {
        return indexes.toArray();
    }

    public int getPositionOfSection(int sectionNumber){
        // Throws for a section number outside the recorded sections, as ArrayList.get does.
        return indexesPositions.get(sectionNumber);
    }


    public String getImage(String img, int type, String fullImg, String defaultDataSource){
        String imgUrl = null;
        // A missing image, given as "null", "0" or an empty string, gets a random placeholder
        // scaled to the small size, whatever the list or type.
        if ("null".equals(img) || "0".equals(img) || "".equals(img)) {
            imgUrl = DataSources.getRandomPlaceholderUrl();
	        imgUrl = DataSources.getScaledImageUrl(imgUrl, Tuba.SMALL_COVER_SIZE);
        } else {
            if (DataSources.STATIONS_FAVORITES.equals(defaultDataSource)
                    || (fullImg == null && DataSources.getImageServerUrl(defaultDataSource) == null)) {
                // For favorites, and for a station with neither a full image nor a list image
                // server (from push, or a recommended list), the type picks the image server. Only
                // TYPE_SHOUTCAST URLs are scaled. Any other type returns null.
                switch (type) {
                    case PlaybackService.TYPE_LIKE_ARTIST:
                        imgUrl = DataSources.getImageServerUrl(DataSources.STATIONS_ARTISTS_LIST_NEW) + img;
                        break;
                    case PlaybackService.TYPE_USERS:
                        imgUrl = DataSources.getImageServerUrl(DataSources.STATIONS_USERS_AZ) + img;
                        break;
                    case PlaybackService.TYPE_SHOUTCAST:
                        imgUrl = DataSources.getImageServerUrl(DataSources.STATIONS_STREAMING_LIST) + img;
	                    imgUrl = DataSources.getScaledImageUrl(imgUrl, Tuba.SMALL_COVER_SIZE);
                        break;
                    case PlaybackService.TYPE_BEST_OF:
                        imgUrl = DataSources.getImageServerUrl(DataSources.STATIONS_ARTISTS_LIST_AZ) + img;
                        break;
                    case PlaybackService.TYPE_GENRE:
	                    imgUrl = DataSources.getImageServerUrl(DataSources.STATIONS_GENRES_LIST_AZ) + img;
                        break;
                }
            } else {
	            // For other lists, a full image is scaled to the small size. Otherwise the
	            // relative path is added after the list's image server and then scaled. For
	            // example, "a/b.jpg" in the artists A-Z list gives COVER_IMAGES followed by
	            // "a/b_", then SMALL_COVER_SIZE, then ".jpg". Either path gives null if the name
	            // does not end in .jpg, .png or .gif.
	            if (fullImg != null) {
					imgUrl = DataSources.getScaledImageUrl(fullImg, Tuba.SMALL_COVER_SIZE);
	            } else {
		            imgUrl = DataSources.getImageServerUrl(defaultDataSource) + img;
		            imgUrl = DataSources.getScaledImageUrl(imgUrl, Tuba.SMALL_COVER_SIZE);
	            }
            }
        }
        return imgUrl;
    }
}
