/*
 * Keeps the app's API endpoints in two static maps keyed by list names, so callers ask for a
 * list's feed URL or its image base URL with the same key. The static block fills both maps once,
 * when the class loads. The streaming and recommended feed URLs are added later through the
 * setters, which put SERVER in front of a relative path. Helper methods fill the markers in URL
 * templates, add a size suffix to image file names and pick a random no-cover image. All state is
 * static, so every caller in the process shares it.
 */
package fm.tuba.core.api;

import java.util.HashMap;
import java.util.Random;

public class DataSources {
    /**
     * Maps a list key to its feed URL. getDataSourceUrl returns null for a key with no entry: the
     * recommended lists until their setters run, and favorites and my stations, which are never
     * added here.
     */
    private static HashMap<String, String> sources = new HashMap<>();
    /**
     * Maps a list key to the base URL that a station's relative image path is added to.
     * StationsListEntity.getImage checks for a null here to decide when to pick a server by
     * station type instead.
     */
    private static HashMap<String, String> imageServers = new HashMap<>();
    private static String[] placeholders;
    private static Random random;

    public static final String STATIONS_ARTISTS_LIST_AZ = "stations_artists_az";
    public static final String STATIONS_ARTISTS_LIST_POPULAR = "stations_artists_popular";
    public static final String STATIONS_ARTISTS_LIST_NEW = "stations_artists_new";
    public static final String STATIONS_ARTISTS_LIST_RECOMMENDED = "stations_artists_recommended";

    public static final String STATIONS_FAVORITES = "favorites";
    public static final String STATIONS_MY = "my_stations";

    public static final String STATIONS_GENRES_LIST_AZ = "stations_genres_az";
    public static final String STATIONS_GENRES_LIST_POPULAR = "stations_genres_popular";
    public static final String STATIONS_GENRES_LIST_NEW = "stations_genres_new";
    public static final String STATIONS_GENRES_LIST_RECOMMENDED = "stations_genres_recommended";

    public static final String STATIONS_USERS_AZ = "stations_users";
    public static final String STATIONS_USERS_NEW = "stations_users_new";
    public static final String STATIONS_USERS_POPULAR = "stations_users_popular";

    public static final String STATIONS_STREAMING_LIST = "stations_streaming";


    public static final String SEARCH_URL = "http://music.example/api/_cache_autocomplete?format=json&query=";
    public static final String ARTIST_SEARCH = "http://music.example/api/_cache_autocompleteArtists?format=json&query=";

    public final static String STREAMING_STATION_PLAYLIST = "http://static.music.example/api/_cache_onStation?format=json&id=";

    public static final String USER_AVATAR_IMAGES = "http://master.static.music.example/avatars/";

    public static final String STATION_INFO = "station_info";

    static {
        sources.put(STATIONS_ARTISTS_LIST_AZ, "http://music.example/api/_cache_getTheBestOf?limit=10000&offset=0&format=json");
        sources.put(STATIONS_ARTISTS_LIST_POPULAR, "http://music.example/api/_cache_getDayPopularTheBestOf?format=json");
        sources.put(STATIONS_ARTISTS_LIST_NEW, "http://music.example/api/_cache_lastArtists?limit=25&offset=0&format=json");

        sources.put(STATIONS_GENRES_LIST_AZ, "http://music.example/api/_cache_getStyles?limit=150&offset=0&format=json");
        sources.put(STATIONS_GENRES_LIST_POPULAR, "http://music.example/api/_cache_getDayPopularStyles?format=json");
        sources.put(STATIONS_GENRES_LIST_NEW, "http://music.example/api/_cache_lastStyles?limit=25&offset=0&format=json");

        sources.put(STATIONS_USERS_AZ, "http://music.example/api/_cache_getAllRadios?format=json&limit=25");
        sources.put(STATIONS_USERS_POPULAR, "http://music.example/api/_cache_getPopularRadios?format=json&limit=10&offset=0");
        sources.put(STATIONS_USERS_NEW, "http://music.example/api/_cache_getLatestRadios?format=json&limit=25&offset=0");

        // The _XX_ and _TYPE_ markers are replaced by getStationInfoUrl.
        sources.put(STATION_INFO, "http://music.example/api3/getInfo?id=_XX_&type=_TYPE_");

        // Logout
        sources.put("logout", "https://ssl.music.example/service/_session_logout?sessionid=_SESSION_&format=json");

        // Images server
        imageServers.put(STATIONS_STREAMING_LIST, "http://static.music.example/stations/_img/_glossy/");
        // COVER_IMAGES and COVER_IMAGES_USERS are declared further down, but they are compile-time
        // constant strings, so they already hold their values when this block runs.
        imageServers.put(STATIONS_ARTISTS_LIST_AZ, DataSources.COVER_IMAGES);
        imageServers.put(STATIONS_ARTISTS_LIST_NEW, DataSources.COVER_IMAGES);
        imageServers.put(STATIONS_ARTISTS_LIST_POPULAR, DataSources.COVER_IMAGES);
        imageServers.put(STATIONS_GENRES_LIST_AZ, DataSources.COVER_IMAGES);
        imageServers.put(STATIONS_GENRES_LIST_NEW, DataSources.COVER_IMAGES);
        imageServers.put(STATIONS_GENRES_LIST_POPULAR, DataSources.COVER_IMAGES);
        imageServers.put(STATIONS_USERS_AZ, DataSources.COVER_IMAGES_USERS);
        imageServers.put(STATIONS_USERS_NEW, DataSources.COVER_IMAGES_USERS);
        imageServers.put(STATIONS_USERS_POPULAR, DataSources.COVER_IMAGES_USERS);
        imageServers.put(STATIONS_FAVORITES, DataSources.COVER_IMAGES);
        imageServers.put(STATIONS_MY, DataSources.COVER_IMAGES_USERS);

        // getRandomPlaceholderUrl picks one of these four images. Callers can pass the result to
        // getScaledImageUrl because each one ends in .png.
        placeholders = new String[]{
                "http://static.covers.example/stations/_img/no-cover-1.png",
                "http://static.covers.example/stations/_img/no-cover-2.png",
                "http://static.covers.example/stations/_img/no-cover-3.png",
                "http://static.covers.example/stations/_img/no-cover-4.png"};
        random = new Random();
    }

    public static String getDataSourceUrl(String sourceName) {
        return sources.get(sourceName);
    }

    public static String getStationInfoUrl(String id, String type) {
        // Both markers are replaced literally: id "42" and type "3" give a URL ending in
        // getInfo?id=42&type=3.
        return sources.get(STATION_INFO).replace("_XX_", id).replace("_TYPE_", type);
    }

    public static String getLogoutUrl(String session) {
        return sources.get("logout").replace("_SESSION_", session);
    }

    public static String setStreamingSourceUrl(String url) {
        return sources.put("stations_streaming", SERVER + url);
    }

    public static String setStationsGenresRecommended(String url) {
        return sources.put(STATIONS_GENRES_LIST_RECOMMENDED, SERVER + url);
    }

    public static String setStationsArtistsRecommended(String url) {
        return sources.put(STATIONS_ARTISTS_LIST_RECOMMENDED, SERVER + url);
    }

    public static final String SERVER = "http://music.example/";
    public static final String COVER_IMAGES_2 = "http://static.music.example/covers/";
    public static final String COVER_IMAGES = "http://static.music.example/zcovers/_img";

    public static final String LOGIN_SERVER = "https://ssl.music.example/service/";
    public static final String ACCOUNT_SERVER = "https://ssl.music.example/service/";

    // API account
    public static String API_LOGIN = "API_LOGIN_PLACEHOLDER";
    public static String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";
    public static final String LOGOUT = "logout";

    // SHOUTCAST
    public static final String SHOUTCAST_PLS = "http://www.stream.example/stream.pls?radio=";

    public static final String COVER_IMAGES_USERS = "http://static.music.example/covers/";
    public static final String AVATARS_IMAGES = "http://static.music.example/avatars/";

    public static final String COVER_UPLOAD_URL = "https://master.static.music.example/cover?mobile";

    public static final String AVATAR_UPLOAD_URL = "https://master.static.music.example/avatar?mobile";


    /**
     * Overwrites the static credential that every caller shares, and returns the same value.
     */
    public static String setApiLogin(String login) {
        API_LOGIN = login;
        return login;
    }

    public static String setApiPassword(String password) {
        API_PASSWORD = password;
        return password;
    }

    /**
     * Returns null for any key without an image server, including the recommended lists and
     * STATION_INFO.
     */
    public static String getImageServerUrl(String id) {
        return imageServers.get(id);
    }

    /**
     * Puts an underscore and the scale before a four-character extension. The extension is matched
     * without regard to case but kept as written: "a/b.JPG" with 100 gives "a/b_100.JPG". Any
     * other ending, such as ".jpeg" or no extension at all, gives null. Callers use that null to
     * spot images that cannot be scaled.
     */
    public static String getScaledImageUrl(String cover, int scale) {
        String scaledCover = null;

        if (cover.toLowerCase().endsWith(".jpg") || cover.toLowerCase().endsWith(".png") || cover.toLowerCase().endsWith(".gif")) {
            String fileName = cover.substring(0, cover.length() - 4);
            scaledCover = fileName + "_" + scale + cover.substring(cover.length() - 4, cover.length());
        }
        return scaledCover;
    }

    public static String getRandomPlaceholderUrl() {
        // The index is the absolute value of a random int, taken modulo the array length of four.
        return placeholders[Math.abs(random.nextInt()) % placeholders.length];
    }
}
