// Stand-in for the station API servers (part of the test/run harness, not the app): in-memory
// state and the https://ssl.*/service/ methods (API sessions, playlists, song links, accounts,
// favourites, own stations), image uploads and the push server.
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Catalogue.Artist;
import stubserver.Catalogue.Song;
import stubserver.Catalogue.Station;
import stubserver.Catalogue.User;
import stubserver.StationServer.Resp;

final class Accounts {
    static final int NO_PERMISSION = -10, BAD_LOGIN = -12, NO_FACEBOOK_ACCOUNT = -13, LOGIN_TAKEN = -61, REFUSED = -8000, BAD_REQUEST = -1;
    static final String TEMP_IMAGES = "http://master.static.radio-api.example/temp/";
    static final String AVATARS = "http://static.radio-api.example/avatars/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> USER_METHODS = Set.of("updateAccount", "getFavorites", "addToFavorites",
            "removeFavorites", "getUserRadios", "createUserRadio", "updateUserRadio", "removeUserRadio",
            "getPrefersArtists", "addPrefersArtist", "removePrefersArtist", "addNotPrefersSong",
            "removeNotPrefersSong", "removeNotPrefersArtist", "recoverNotPrefersArtist", "getNotPrefersSongs",
            "getNotPrefersArtists");

    /** An answer {"result":"false","error":{"errorcode":code,"message":message}}. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Login {
        final String userId, apiSession;

        Login(String userId, String apiSession) {
            this.userId = userId;
            this.apiSession = apiSession;
        }
    }

    private static final class Upload {
        final String owner;
        final byte[] bytes;

        Upload(String owner, byte[] bytes) {
            this.owner = owner;
            this.bytes = bytes;
        }
    }

    private final Catalogue cat;
    private final Set<String> apiSessions = new HashSet<>();
    private final Map<String, Login> logins = new HashMap<>(); // PHPSESSID -> login
    private final Map<String, Upload> uploads = new HashMap<>(); // file name -> upload
    private final Set<String> songLinks = new HashSet<>();
    private final Map<String, String> push = new LinkedHashMap<>(); // regID -> status
    private int lastUpload;

    Accounts(Catalogue cat) {
        this.cat = cat;
    }

    void expireApiSessions() {
        apiSessions.clear();
    }

    String pushStatus(String regId) {
        return push.get(regId);
    }

    boolean isSongLink(String link) {
        return songLinks.contains(link);
    }

    /** The bytes of an upload by name; scaled names such as c3_96.jpg name upload c3.jpg. */
    byte[] upload(String name) {
        Upload u = uploads.get(name.replaceFirst("_\\d+(\\.[A-Za-z]+)$", "$1"));
        return u == null ? null : u.bytes;
    }

    // ---- https://ssl.*/service/<method> ----------------------------------------------------------

    Resp service(String method, Map<String, String> p, String cookie) throws JSONException {
        if (method.equals("_getConfig")) {
            String password = cat.clients.get(p.getOrDefault("login", ""));
            if (password == null || !password.equals(p.get("password"))) {
                return Resp.json(Catalogue.obj("error", error(BAD_REQUEST, "Nieprawidłowy login lub hasło klienta API.")));
            }
            String sid = newId();
            apiSessions.add(sid);
            return Resp.json(new JSONObject().put("fileServer", "http://files.music.example/")
                    .put("fileServerAAC", "http://aac.music.example/").put("sessionid", sid));
        }
        String sid = p.get("sessionid");
        if (sid == null || !apiSessions.contains(sid)) return Resp.notFound();
        if (method.equals("_getDynamicPlaylist")) {
            return Resp.json(cat.playlist(p.get("id"), Catalogue.intParam(p, "type", -1)));
        }
        if (method.equals("_getSongUrl")) {
            if (!cat.songs.containsKey(p.getOrDefault("id", ""))) {
                return Resp.json(Catalogue.obj("error", error(BAD_REQUEST, "Nie ma takiego utworu.")));
            }
            String ext = p.getOrDefault("filename", "").endsWith("_24.aac") ? ".aac" : ".mp3";
            String link = "songs/" + p.get("id") + ext + "?sid=" + sid;
            songLinks.add(link);
            return Resp.json(Catalogue.obj("link", link));
        }
        if (!method.startsWith("_session_")) return Resp.notFound();
        try {
            JSONObject answer = account(method.substring("_session_".length()), p, cookie, sid);
            return answer == null ? Resp.notFound() : Resp.json(answer);
        } catch (ApiError e) {
            return Resp.json(Catalogue.obj("result", "false").put("error", error(e.code, e.getMessage())));
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return Catalogue.obj("errorcode", code).put("message", message);
    }

    private static JSONObject ok() {
        return Catalogue.obj("result", "true");
    }

    private JSONObject account(String m, Map<String, String> p, String cookie, String sid) throws ApiError, JSONException {
        switch (m) {
            case "createAccount": return createAccount(p);
            case "loginAccount": return loginAccount(p, sid);
            case "logout":
                logins.values().removeIf(l -> l.apiSession.equals(sid));
                return ok();
            default:
                if (!USER_METHODS.contains(m)) return null;
        }
        User u = user(cookie);
        if (u == null) throw new ApiError(NO_PERMISSION, "Nie jesteś zalogowany lub nie masz uprawnień.");
        JSONArray data = new JSONArray();
        switch (m) {
            case "updateAccount":
                if (p.containsKey("user_img")) u.avatar = ownUpload(u, p.get("user_img"));
                return ok();
            case "getFavorites":
                for (String[] f : u.favs) {
                    JSONObject row = cat.row(f[0], Integer.parseInt(f[1]));
                    if (row != null) data.put(row);
                }
                return ok().put("data", data);
            case "addToFavorites": {
                String[] f = favourite(u, p);
                if (f[2] != null) throw new ApiError(REFUSED, "Ta stacja jest już w ulubionych.");
                if (cat.row(f[0], Integer.parseInt(f[1])) == null) throw new ApiError(BAD_REQUEST, "Nie ma takiej stacji.");
                u.favs.add(new String[] {f[0], f[1]});
                return ok();
            }
            case "removeFavorites": {
                String[] f = favourite(u, p);
                if (f[2] == null) throw new ApiError(REFUSED, "Tej stacji nie ma w ulubionych.");
                u.favs.remove(Integer.parseInt(f[2]));
                return ok();
            }
            case "getUserRadios":
                for (Station s : ownStations(u)) data.put(cat.stationRow(s));
                return ok().put("data", data);
            case "createUserRadio": {
                Artist a = artist(p);
                String name = name(u, p.get("radio_name"), null);
                Station s = new Station();
                s.id = String.valueOf(++cat.lastStationId);
                s.pid = cat.newPid(name);
                s.name = name;
                s.desc = p.getOrDefault("radio_description", "");
                s.owner = u.id;
                s.img = "0";
                s.added = ++cat.lastAdded;
                s.artists.add(a.id);
                cat.stations.put(s.id, s);
                return ok().put("radio_id", s.id);
            }
            case "updateUserRadio": {
                Station s = own(u, p);
                if (p.containsKey("radio_name")) s.name = name(u, p.get("radio_name"), s);
                if (p.containsKey("radio_description")) s.desc = p.get("radio_description");
                if (p.containsKey("radio_img")) s.img = ownUpload(u, p.get("radio_img"));
                return ok();
            }
            case "removeUserRadio": {
                Station s = own(u, p);
                cat.stations.remove(s.id);
                for (User other : cat.users.values()) other.favs.removeIf(f -> f[0].equals(s.id) && f[1].equals("1"));
                return ok();
            }
            case "getPrefersArtists":
                for (String id : own(u, p).artists) data.put(artistEntry(cat.artists.get(id)));
                return ok().put("data", data);
            case "addPrefersArtist": {
                Station s = own(u, p);
                Artist a = artist(p);
                if (s.artists.contains(a.id)) throw new ApiError(REFUSED, "Ten wykonawca jest już w stacji.");
                s.artists.add(a.id);
                return ok();
            }
            case "removePrefersArtist":
                if (!own(u, p).artists.remove(p.get("artist_id"))) throw new ApiError(REFUSED, "Tego wykonawcy nie ma w stacji.");
                return ok();
            case "addNotPrefersSong": {
                Station s = own(u, p);
                Song song = cat.songs.get(p.getOrDefault("song_id", ""));
                if (song == null) throw new ApiError(BAD_REQUEST, "Nie ma takiego utworu.");
                if (!s.blockedSongs.add(song.id)) throw new ApiError(REFUSED, "Ten utwór jest już pominięty.");
                return ok();
            }
            case "removeNotPrefersSong":
                if (!own(u, p).blockedSongs.remove(p.get("song_id"))) throw new ApiError(REFUSED, "Ten utwór nie jest pominięty.");
                return ok();
            case "removeNotPrefersArtist": {
                Station s = own(u, p);
                if (!s.blockedArtists.add(artist(p).id)) throw new ApiError(REFUSED, "Ten wykonawca jest już zablokowany.");
                return ok();
            }
            case "recoverNotPrefersArtist":
                if (!own(u, p).blockedArtists.remove(p.get("artist_id"))) throw new ApiError(REFUSED, "Ten wykonawca nie jest zablokowany.");
                return ok();
            case "getNotPrefersSongs":
                for (String id : own(u, p).blockedSongs) {
                    Song s = cat.songs.get(id);
                    data.put(artistEntry(cat.artists.get(s.artist)).put("song_id", s.id).put("song_title", s.title));
                }
                return ok().put("data", data);
            case "getNotPrefersArtists":
                for (String id : own(u, p).blockedArtists) data.put(artistEntry(cat.artists.get(id)));
                return ok().put("data", data);
            default:
                return null;
        }
    }

    private JSONObject createAccount(Map<String, String> p) throws ApiError, JSONException {
        String login = p.getOrDefault("user_login", "").trim(), fb = p.get("facebook_id");
        if (login.isEmpty()) throw new ApiError(BAD_REQUEST, "Podaj login.");
        if (fb == null && p.getOrDefault("user_password", "").isEmpty()) throw new ApiError(BAD_REQUEST, "Podaj hasło.");
        if (fb != null && (fb.isEmpty() || p.getOrDefault("access_token", "").isEmpty())) {
            throw new ApiError(BAD_REQUEST, "Brak danych konta Facebook.");
        }
        if (cat.userByLogin(login) != null) throw new ApiError(LOGIN_TAKEN, "Login „" + login + "” jest już zajęty.");
        if (fb != null && cat.userByFacebook(fb) != null) throw new ApiError(REFUSED, "To konto Facebook ma już konto w serwisie.");
        User u = new User();
        u.id = String.valueOf(++cat.lastUserId);
        u.login = login;
        u.password = fb == null ? p.get("user_password") : null;
        u.mail = p.getOrDefault("user_mail", "");
        u.sex = p.getOrDefault("user_sex", "0");
        u.fb = fb;
        u.city = p.get("user_city");
        cat.users.put(u.id, u);
        return ok().put("user_id", u.id);
    }

    private JSONObject loginAccount(Map<String, String> p, String sid) throws ApiError, JSONException {
        User u;
        String fb = p.get("facebook_id");
        if (fb != null) {
            if (!md5(sid + fb + cat.tokenSalt).equalsIgnoreCase(p.getOrDefault("token", ""))) {
                throw new ApiError(BAD_REQUEST, "Nieprawidłowy token logowania.");
            }
            u = cat.userByFacebook(fb);
            if (u == null) throw new ApiError(NO_FACEBOOK_ACCOUNT, "Nie ma konta powiązanego z tym kontem Facebook.");
        } else {
            u = cat.userByLogin(p.get("user_login"));
            if (u == null || u.password == null || !u.password.equals(p.get("user_password"))) {
                throw new ApiError(BAD_LOGIN, "Nieprawidłowy login lub hasło.");
            }
        }
        String phpSessId = newId();
        logins.put(phpSessId, new Login(u.id, sid));
        JSONObject answer = ok().put("PHPSESSID", phpSessId).put("user_id", u.id);
        // A password login's caller prefixes the avatars address itself; a Facebook login's takes a whole URL.
        return fb != null ? answer.put("user_login", u.login).put("user_img", AVATARS + u.avatar) : answer.put("user_img", u.avatar);
    }

    /** The logged-in user named by the PHPSESSID in a Cookie header, or null. */
    User user(String cookie) {
        for (String part : (cookie == null ? "" : cookie).split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID") && logins.containsKey(kv[1])) {
                return cat.users.get(logins.get(kv[1]).userId);
            }
        }
        return null;
    }

    /** {id, type, index in the user's favourites or null}. */
    private static String[] favourite(User u, Map<String, String> p) throws ApiError {
        String id = p.getOrDefault("id", ""), type = p.getOrDefault("type", "").trim();
        if (!type.matches("[0-4]")) throw new ApiError(BAD_REQUEST, "Nieprawidłowy typ stacji.");
        for (int i = 0; i < u.favs.size(); i++) {
            if (u.favs.get(i)[0].equals(id) && u.favs.get(i)[1].equals(type)) return new String[] {id, type, String.valueOf(i)};
        }
        return new String[] {id, type, null};
    }

    private List<Station> ownStations(User u) {
        List<Station> list = new ArrayList<>();
        for (Station s : cat.stations.values()) if (s.owner.equals(u.id)) list.add(s);
        list.sort(Comparator.comparingInt(s -> s.added));
        return list;
    }

    private Station own(User u, Map<String, String> p) throws ApiError {
        Station s = cat.stations.get(p.getOrDefault("radio_id", ""));
        if (s == null || !s.owner.equals(u.id)) throw new ApiError(NO_PERMISSION, "Nie masz uprawnień do tej stacji.");
        return s;
    }

    private Artist artist(Map<String, String> p) throws ApiError {
        Artist a = cat.artists.get(p.getOrDefault("artist_id", ""));
        if (a == null) throw new ApiError(BAD_REQUEST, "Nie ma takiego wykonawcy.");
        return a;
    }

    private static JSONObject artistEntry(Artist a) throws JSONException {
        return Catalogue.obj("artist_id", a.id).put("artist_name", a.name);
    }

    /** A trimmed station name that none of the user's other stations has. */
    private String name(User u, String name, Station self) throws ApiError {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) throw new ApiError(BAD_REQUEST, "Podaj nazwę stacji.");
        for (Station s : ownStations(u)) {
            if (s != self && s.name.equalsIgnoreCase(n)) throw new ApiError(REFUSED, "Masz już stację o nazwie „" + n + "”.");
        }
        return n;
    }

    private String ownUpload(User u, String name) throws ApiError {
        Upload up = uploads.get(name == null ? "" : name);
        if (up == null || !up.owner.equals(u.id)) throw new ApiError(BAD_REQUEST, "Nie ma takiego obrazka.");
        return name;
    }

    // ---- uploads: POST http://master.static.*/avatar?mobile and /cover?mobile -----------------------

    JSONObject upload(boolean avatar, String cookie, String contentType, byte[] body) throws JSONException {
        User u = user(cookie);
        if (u == null) return Catalogue.obj("result", "false").put("errors", "Musisz być zalogowany, aby wysłać obrazek.");
        byte[] file = Media.multipartFile(contentType, body);
        if (file == null) return Catalogue.obj("result", "false").put("errors", "Nie przesłano pliku.");
        if (Media.imageType(file) == null) {
            return Catalogue.obj("result", "false").put("errors", "Plik nie jest obrazkiem JPG, PNG ani GIF.");
        }
        String name = (avatar ? "a" : "c") + (++lastUpload) + ".jpg";
        uploads.put(name, new Upload(u.id, file));
        return ok().put("temp_path", TEMP_IMAGES + name).put(avatar ? "user_img" : "radio_img", name);
    }

    // ---- push server: POST http://push.music.example/gcm/register and /gcm/changeStatus -------------

    Resp push(String action, String authorization, Map<String, String> form) throws JSONException {
        if (!("tubaCore:" + cat.pushAppId).equals(authorization == null ? null : authorization.trim())) {
            return new Resp(401, StationServer.JSON, Catalogue.utf8(Catalogue.obj("result", "false").toString()));
        }
        String regId = form.get("regID");
        if (action.equals("register")) {
            if (regId == null || regId.isEmpty()) return new Resp(400, StationServer.JSON, Catalogue.utf8("{\"result\":\"false\"}"));
            push.put(regId, "1");
            return Resp.json(ok());
        }
        if (action.equals("changeStatus")) {
            if (regId == null || !push.containsKey(regId)) return Resp.notFound();
            if (form.get("status") == null) return new Resp(400, StationServer.JSON, Catalogue.utf8("{\"result\":\"false\"}"));
            push.put(regId, form.get("status"));
            return Resp.json(ok());
        }
        return Resp.notFound();
    }

    private static String newId() {
        return String.format("%032x", new BigInteger(128, RANDOM));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
