// Stand-in for the station API servers (part of the test/run harness, not the app): the catalogue
// (genres, artists, songs, streaming stations, users and their stations, ad settings) and the public lists,
// search, station info, "now playing" and playlists built from it.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalogue {
    static final String COVERS = "http://static.music.example/zcovers/_img";
    static final String USER_COVERS = "http://static.music.example/covers/";
    static final String STREAM_IMAGES = "http://static.music.example/stations/_img/_glossy/";
    static final String PLACEHOLDER = "http://static.covers.example/stations/_img/no-cover-1.png";
    static final Locale PL = new Locale("pl", "PL");
    private static final Collator COLLATOR = Collator.getInstance(PL);

    static final class Genre { String id, name, img, desc; int pop, added; }
    static final class Artist { String id, name, genre, img; int pop, added; }
    static final class Song { String id, artist, title, album, img, file; }
    static final class Stream { String id, name, desc, img; }
    static final class User {
        String id, login, password, mail, sex, fb, city, avatar = "0";
        final List<String[]> favs = new ArrayList<>(); // {id, type}
    }
    static final class Station {
        String id, pid, name, desc, owner, img; int pop, added;
        final List<String> artists = new ArrayList<>();
        final Set<String> blockedArtists = new LinkedHashSet<>(), blockedSongs = new LinkedHashSet<>();
    }

    final Map<String, String> clients = new LinkedHashMap<>(); // login -> password
    String pushAppId, tokenSalt;
    JSONObject adMan;
    final Map<String, Genre> genres = new LinkedHashMap<>();
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<String, Song> songs = new LinkedHashMap<>();
    final Map<String, Stream> streams = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Station> stations = new LinkedHashMap<>();
    final List<String> recArtists = new ArrayList<>(), recGenres = new ArrayList<>();
    int lastStationId, lastUserId, lastAdded;
    private final Random random = new Random();

    static Catalogue load() {
        try (InputStream in = Catalogue.class.getResourceAsStream("/stubserver/catalogue.json")) {
            byte[] bytes = in != null ? in.readAllBytes()
                    : Files.readAllBytes(Paths.get("stubs/stubserver/catalogue.json"));
            return new Catalogue(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load stubserver/catalogue.json", e);
        }
    }

    private Catalogue(JSONObject c) throws JSONException {
        for (JSONObject o : objects(c.getJSONArray("clients"))) clients.put(o.getString("login"), o.getString("password"));
        pushAppId = c.getString("pushAppId");
        tokenSalt = c.getString("tokenSalt");
        adMan = c.getJSONObject("adMan");
        for (JSONObject o : objects(c.getJSONArray("genres"))) {
            Genre g = new Genre();
            g.id = o.getString("id"); g.name = o.getString("name"); g.img = o.getString("img");
            g.desc = o.getString("desc"); g.pop = o.getInt("pop"); g.added = o.getInt("added");
            genres.put(g.id, g);
        }
        for (JSONObject o : objects(c.getJSONArray("artists"))) {
            Artist a = new Artist();
            a.id = o.getString("id"); a.name = o.getString("name"); a.genre = o.getString("genre");
            a.img = o.getString("img"); a.pop = o.getInt("pop"); a.added = o.getInt("added");
            artists.put(a.id, a);
        }
        JSONObject rec = c.getJSONObject("recommended");
        for (int i = 0; i < rec.getJSONArray("artists").length(); i++) recArtists.add(rec.getJSONArray("artists").getString(i));
        for (int i = 0; i < rec.getJSONArray("genres").length(); i++) recGenres.add(rec.getJSONArray("genres").getString(i));
        for (JSONObject o : objects(c.getJSONArray("songs"))) {
            Song s = new Song();
            s.id = o.getString("id"); s.artist = o.getString("artist"); s.title = o.getString("title");
            s.album = o.getString("album"); s.img = o.getString("img"); s.file = o.getString("file");
            songs.put(s.id, s);
        }
        for (JSONObject o : objects(c.getJSONArray("streams"))) {
            Stream s = new Stream();
            s.id = o.getString("id"); s.name = o.getString("name"); s.desc = o.getString("desc"); s.img = o.getString("img");
            streams.put(s.id, s);
        }
        for (JSONObject o : objects(c.getJSONArray("users"))) {
            User u = new User();
            u.id = o.getString("id"); u.login = o.getString("login"); u.password = o.getString("password");
            u.mail = o.optString("mail", ""); u.sex = "0";
            JSONArray favs = o.optJSONArray("favs");
            for (int i = 0; favs != null && i < favs.length(); i++) {
                u.favs.add(new String[] {favs.getJSONArray(i).getString(0), favs.getJSONArray(i).getString(1)});
            }
            users.put(u.id, u);
            lastUserId = Math.max(lastUserId, Integer.parseInt(u.id));
        }
        for (JSONObject o : objects(c.getJSONArray("stations"))) {
            Station s = new Station();
            s.id = o.getString("id"); s.pid = o.getString("pid"); s.name = o.getString("name");
            s.desc = o.getString("desc"); s.owner = o.getString("owner"); s.img = o.getString("img");
            s.pop = o.getInt("pop"); s.added = o.getInt("added");
            for (int i = 0; i < o.getJSONArray("artists").length(); i++) s.artists.add(o.getJSONArray("artists").getString(i));
            stations.put(s.id, s);
            lastStationId = Math.max(lastStationId, Integer.parseInt(s.id));
            lastAdded = Math.max(lastAdded, s.added);
        }
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    // ---- list rows --------------------------------------------------------------------------

    JSONObject artistRow(Artist a, int type) throws JSONException {
        return new JSONObject().put("radio_id", a.id).put("radio_type", type).put("radio_img", a.img)
                .put("radio_name", a.name).put("radio_description", genres.get(a.genre).name);
    }

    JSONObject genreRow(Genre g) throws JSONException {
        JSONArray names = new JSONArray();
        artists.values().stream().filter(a -> a.genre.equals(g.id)).sorted(Comparator.comparingInt((Artist a) -> -a.pop))
                .limit(3).forEach(a -> names.put(obj("artist_name", a.name)));
        return new JSONObject().put("radio_id", g.id).put("radio_type", 4).put("radio_img", g.img)
                .put("radio_name", g.name).put("radio_description", g.desc).put("artists", names);
    }

    JSONObject stationRow(Station s) throws JSONException {
        return new JSONObject().put("radio_id", s.id).put("radio_type", 1).put("radio_img", s.img)
                .put("radio_name", s.name).put("radio_description", s.desc)
                .put("user_id", s.owner).put("user_login", users.get(s.owner).login).put("radio_pid", s.pid);
    }

    JSONObject streamRow(Stream s) throws JSONException {
        return new JSONObject().put("radio_id", s.id).put("radio_type", 2).put("radio_img", s.img)
                .put("radio_name", s.name).put("radio_description", s.desc);
    }

    /** The list row of any station by id and type, or null when there is no such station. */
    JSONObject row(String id, int type) throws JSONException {
        switch (type) {
            case 0: case 3: return artists.containsKey(id) ? artistRow(artists.get(id), type) : null;
            case 1: return stations.containsKey(id) ? stationRow(stations.get(id)) : null;
            case 2: return streams.containsKey(id) ? streamRow(streams.get(id)) : null;
            case 4: return genres.containsKey(id) ? genreRow(genres.get(id)) : null;
            default: return null;
        }
    }

    /** A full image URL for a row, as the app would build it from the list's image server. */
    String fullImage(JSONObject row) throws JSONException {
        String img = row.getString("radio_img");
        switch (row.getInt("radio_type")) {
            case 1: return "0".equals(img) ? PLACEHOLDER : USER_COVERS + img;
            case 2: return STREAM_IMAGES + img;
            default: return COVERS + img;
        }
    }

    // ---- lists on http://music.example/api/ ----------------------------------------------------

    /** The named list, paged by limit and offset (offset counts pages), or null for an unknown name. */
    JSONArray list(String name, Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        Comparator<Artist> artistsAZ = Comparator.comparing(a -> a.name, COLLATOR);
        Comparator<Genre> genresAZ = Comparator.comparing(g -> g.name, COLLATOR);
        Comparator<Station> stationsAZ = Comparator.comparing(s -> s.name, COLLATOR);
        switch (name) {
            case "_cache_getTheBestOf": artists(rows, artistsAZ); break;
            case "_cache_getDayPopularTheBestOf": artists(rows, Comparator.comparingInt(a -> -a.pop)); break;
            case "_cache_lastArtists": artists(rows, Comparator.comparingInt(a -> -a.added)); break;
            case "_cache_getRecommendedArtists":
                for (Artist a : sorted(recArtists.stream().map(artists::get).collect(Collectors.toList()), artistsAZ)) {
                    JSONObject r = artistRow(a, 3);
                    rows.add(r.put("radio_full_img", fullImage(r)));
                }
                break;
            case "_cache_getStyles": genres(rows, genresAZ); break;
            case "_cache_getDayPopularStyles": genres(rows, Comparator.comparingInt(g -> -g.pop)); break;
            case "_cache_lastStyles": genres(rows, Comparator.comparingInt(g -> -g.added)); break;
            case "_cache_getRecommendedStyles":
                for (Genre g : sorted(recGenres.stream().map(genres::get).collect(Collectors.toList()), genresAZ)) {
                    JSONObject r = genreRow(g);
                    rows.add(r.put("radio_full_img", fullImage(r)));
                }
                break;
            case "_cache_getAllRadios": stations(rows, stationsAZ); break;
            case "_cache_getPopularRadios": stations(rows, Comparator.comparingInt(s -> -s.pop)); break;
            case "_cache_getLatestRadios": stations(rows, Comparator.comparingInt(s -> -s.added)); break;
            case "_cache_getStreamingStations":
                for (Stream s : sorted(streams.values(), Comparator.comparing(s -> s.name, COLLATOR))) rows.add(streamRow(s));
                break;
            default: return null;
        }
        int offset = intParam(p, "offset", 0), limit = intParam(p, "limit", -1);
        int from = limit < 0 ? (offset == 0 ? 0 : rows.size()) : Math.min(rows.size(), Math.max(0, offset) * limit);
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new JSONArray(rows.subList(from, to));
    }

    private void artists(List<JSONObject> rows, Comparator<Artist> order) throws JSONException {
        for (Artist a : sorted(artists.values(), order)) rows.add(artistRow(a, 3));
    }

    private void genres(List<JSONObject> rows, Comparator<Genre> order) throws JSONException {
        for (Genre g : sorted(genres.values(), order)) rows.add(genreRow(g));
    }

    private void stations(List<JSONObject> rows, Comparator<Station> order) throws JSONException {
        for (Station s : sorted(stations.values(), order)) rows.add(stationRow(s));
    }

    private static <T> List<T> sorted(java.util.Collection<T> items, Comparator<T> order) {
        List<T> list = new ArrayList<>(items);
        list.sort(order);
        return list;
    }

    static int intParam(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** http://music.example/api3/getInfo: one station with short keys, or {} when unknown. */
    JSONObject info(String id, int type) throws JSONException {
        JSONObject r = id == null ? null : row(id, type), o = new JSONObject();
        if (r == null) return o;
        o.put("id", r.getString("radio_id")).put("type", type).put("img", r.getString("radio_img"))
                .put("full_img", fullImage(r)).put("name", r.getString("radio_name"))
                .put("description", r.getString("radio_description"));
        for (String k : new String[] {"user_id", "user_login", "radio_pid"}) if (r.has(k)) o.put(k, r.getString(k));
        return o;
    }

    // ---- search ---------------------------------------------------------------------------------

    /** Up to 10 matches: exact names first, then prefixes, then substrings (case-insensitive). */
    JSONArray autocomplete(String query, boolean artistsOnly) throws JSONException {
        String q = query == null ? "" : query.trim().toLowerCase(PL);
        List<Object[]> hits = new ArrayList<>(); // {rank, order, name, object}
        if (!q.isEmpty()) {
            for (Artist a : artists.values()) {
                hit(hits, q, a.name, 0, artistsOnly ? obj("id", a.id).put("keyword", a.name)
                        : obj("keyword", a.name).put("type", 0).put("id", a.id));
            }
            if (!artistsOnly) {
                for (Stream s : streams.values()) hit(hits, q, s.name, 1, obj("keyword", s.name).put("type", 2).put("id", s.id));
                for (Genre g : genres.values()) hit(hits, q, g.name, 2, obj("keyword", g.name).put("type", 4).put("id", g.id));
                for (Station s : stations.values()) {
                    hit(hits, q, s.name, 3, obj("keyword", s.name).put("type", 1).put("id", s.id)
                            .put("user_login", users.get(s.owner).login).put("user_id", s.owner).put("pid", s.pid));
                }
            }
        }
        hits.sort(Comparator.comparingInt((Object[] h) -> (Integer) h[0]).thenComparingInt(h -> (Integer) h[1])
                .thenComparing(h -> (String) h[2], COLLATOR));
        JSONArray out = new JSONArray();
        hits.stream().limit(10).forEach(h -> out.put(h[3]));
        return out;
    }

    private static void hit(List<Object[]> hits, String q, String name, int order, JSONObject o) {
        String n = name.toLowerCase(PL);
        int rank = n.equals(q) ? 0 : n.startsWith(q) ? 1 : n.contains(q) ? 2 : -1;
        if (rank >= 0) hits.add(new Object[] {rank, order, name, o});
    }

    static JSONObject obj(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- streaming stations ---------------------------------------------------------------------

    /** What a streaming station plays: entry 0 is on air, then the songs before it; changes every minute. */
    JSONArray onStation(String id) throws JSONException {
        JSONArray out = new JSONArray();
        if (id == null || !streams.containsKey(id)) return out;
        List<Song> all = new ArrayList<>(songs.values());
        int n = all.size(), station = new ArrayList<>(streams.keySet()).indexOf(id);
        long start = System.currentTimeMillis() / 60000 + station * 7L;
        for (int i = 0; i < 5; i++) {
            Song s = all.get((int) Math.floorMod(start - i, (long) n));
            out.put(new JSONObject().put("song_title", s.title).put("album_title", s.album)
                    .put("album_image", s.img).put("artist_name", artists.get(s.artist).name));
        }
        return out;
    }

    String pls(String id) {
        Stream s = id == null ? null : streams.get(id);
        StringBuilder b = new StringBuilder("[playlist]\n");
        if (s == null) return b.append("NumberOfEntries=0\nVersion=2\n").toString();
        return b.append("NumberOfEntries=1\nFile1=http://stream.webradio.example/stream/").append(s.id)
                .append("\nTitle1=").append(s.name).append("\nLength1=-1\nVersion=2\n").toString();
    }

    // ---- dynamic playlists ----------------------------------------------------------------------

    /** 14 shuffled entries [artistId, artistName, songId, title, album, albumImage, file], or [] for nothing to play. */
    JSONArray playlist(String id, int type) {
        List<Song> pool = new ArrayList<>();
        Artist artist = artists.get(id);
        if ((type == 0 || type == 3) && artist != null) {
            for (Song s : songs.values()) {
                Artist a = artists.get(s.artist);
                if (a == artist || (type == 0 && a.genre.equals(artist.genre))) pool.add(s);
            }
        } else if (type == 4 && genres.containsKey(id)) {
            for (Song s : songs.values()) if (artists.get(s.artist).genre.equals(id)) pool.add(s);
        } else if (type == 1 && stations.containsKey(id)) {
            Station st = stations.get(id);
            for (Song s : songs.values()) {
                if (st.artists.contains(s.artist) && !st.blockedArtists.contains(s.artist) && !st.blockedSongs.contains(s.id)) pool.add(s);
            }
        }
        JSONArray out = new JSONArray();
        List<Song> round = new ArrayList<>();
        for (int i = 0; !pool.isEmpty() && i < 14; i++) {
            if (round.isEmpty()) {
                round.addAll(pool);
                Collections.shuffle(round, random);
                if (round.size() > 1 && i > 0 && round.get(0).id.equals(out.optJSONArray(i - 1).optString(2))) {
                    round.add(round.remove(0)); // no song twice in a row
                }
            }
            Song s = round.remove(0);
            out.put(new JSONArray(List.of(s.artist, artists.get(s.artist).name, s.id, s.title, s.album, s.img, s.file)));
        }
        return out;
    }

    // ---- helpers for accounts -------------------------------------------------------------------

    User userByLogin(String login) {
        return login == null ? null : find(users.values(), u -> u.login.equalsIgnoreCase(login.trim()));
    }

    User userByFacebook(String fb) {
        return fb == null ? null : find(users.values(), u -> fb.equals(u.fb));
    }

    private static <T> T find(java.util.Collection<T> items, Function<T, Boolean> test) {
        for (T t : items) if (test.apply(t)) return t;
        return null;
    }

    /** A url slug of a name that no other station uses, e.g. "Gorące lato" -> "gorace-lato". */
    String newPid(String name) {
        String base = Normalizer.normalize(name.toLowerCase(PL).replace('ł', 'l'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (base.isEmpty()) base = "stacja";
        String pid = base;
        for (int i = 2; taken(pid); i++) pid = base + "-" + i;
        return pid;
    }

    private boolean taken(String pid) {
        return find(stations.values(), s -> s.pid.equals(pid)) != null;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
