/*
 * Stands in for the app's backend, the REST service behind Api.BASE_URL_API and
 * Api.BASE_URL_VIDEO, which can't be had. It answers every endpoint that api/Api.java calls, from
 * state it keeps in memory, on the JDK's built-in HTTP server at 127.0.0.1. Pictures and
 * thumbnails are small placeholder images it draws itself. Run it alone with
 * "java -cp <test-classes> com.cytetia.server.BackendServer [port [beta_version [beta_url]]]".
 */
package com.cytetia.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    /**
     * What GET beta_versions answers: the newest Android version, its notes and download link, and
     * whether the old version may continue. Version 0 never asks the app to upgrade.
     */
    public int betaVersion = 0;
    public String betaNotes = "";
    public String betaUrl = "";
    public boolean betaContinue = true;

    /**
     * How long an account made from a new Facebook token is being set up, in milliseconds: its
     * user objects say "registered": false and user/status says "next_action": "wait" until then.
     * The system property cytetia.server.setup_ms sets it; 5 s by default.
     */
    public long setUpMillis = Long.getLong("cytetia.server.setup_ms", 5000);

    /**
     * The settings GET config hands the app (utils.Preferences): the Facebook permissions it asks
     * for, those of the main version's Facebook login.
     */
    public final Map<String, Object> settings = new LinkedHashMap<String, Object>();
    {
        settings.put("facebook_permissions", list("publish_stream", "offline_access", "email"));
        // The languages and countries the settings screen offers, as {code: name}.
        settings.put("locales", list(obj("en", "English"), obj("fr", "Français"), obj("de", "Deutsch")));
        settings.put("countries", list(obj("US", "United States"), obj("FR", "France"), obj("DE", "Germany")));
    }

    /** The settings screen's fields a PUT user[...] keeps (as the user's JSON gives them back). */
    private static final Set<String> PROFILE_FIELDS = new HashSet<String>(Arrays.asList("bio", "location",
            "spirit_animal", "relationship", "birthday", "show_facebook", "show_twitter", "show_instagram",
            "facebook_sharing", "twitter_sharing", "approval_mode", "locale", "country"));
    /** The kinds of push a user can turn off (user[notification_settings][kind]). */
    private static final List<String> PUSH_KINDS = Arrays.asList("like_your_video", "tagged", "followed_you",
            "comment", "video_finished_uploading", "new_video_in_your_feed", "video_viewed_by_friend");

    /** The account name of a service login is read back from this key (Api.mAccountNameName). */
    private static final Map<String, String> SERVICE_NAME_KEYS = new HashMap<String, String>();
    static {
        SERVICE_NAME_KEYS.put("facebook", "name");
        SERVICE_NAME_KEYS.put("twitter", "username");
        SERVICE_NAME_KEYS.put("posterous", "email");
        SERVICE_NAME_KEYS.put("tumblr", "email");
        SERVICE_NAME_KEYS.put("dropbox", "email");
    }

    private static class User {
        String urlkey, firstName, lastName, email = "", phone = "", login = "", facebookId = "";
        /** Empty for an account made through Facebook, until the user sets one. */
        String password = "";
        /** Per service: its access_token and expires_at_timestamp (seconds, -1 for never). */
        final Map<String, Object> serviceTokens = new LinkedHashMap<String, Object>();
        /** Phantom users were tagged by a Facebook id and never signed in. */
        boolean phantom;
        /** Set by PUT user[picture]; a new version gives the picture a new URL. */
        byte[] picture;
        int pictureVersion;
        final Set<String> following = new LinkedHashSet<String>();
        final Map<String, String> services = new HashMap<String, String>();
        final Set<String> pushIds = new LinkedHashSet<String>();
        /** PROFILE_FIELDS the user set: "true"/"false" as booleans, whole numbers as numbers. */
        final Map<String, Object> profile = new LinkedHashMap<String, Object>();
        /** Per kind of push, whether the user gets it; all at first. */
        final Map<String, Object> pushKinds = new LinkedHashMap<String, Object>();
        {
            for (String kind : PUSH_KINDS) {
                pushKinds.put(kind, true);
            }
        }
        /** Set by PUT profile[cover], as picture is. */
        byte[] cover;
        int coverVersion;
        /** When the account was made, and when it is set up (ms). */
        long createdAt, setUpAt;
    }

    private static class Video {
        String urlkey, phoneTag, uploadToken, title = "", format = "", sortkey = "";
        User owner;
        long createdAt, startedAt = -1, deletedAt = -1;
        double length = -1;
        final TreeMap<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
        byte[] file;
        final List<User> actors = new ArrayList<User>();
        final List<Feedback> comments = new ArrayList<Feedback>();
        final List<Feedback> likes = new ArrayList<Feedback>();
        /** One entry per share: user urlkey, service, message. */
        final List<String[]> shares = new ArrayList<String[]>();
        int views;
        /** 0: its owner only, 1: the owner's followers too, 2: everyone. */
        int privacy = 2;
        /** The urlkeys of the users who reported it, once each. */
        final Set<String> reports = new LinkedHashSet<String>();
    }

    private static class Feedback {
        String urlkey, message;
        User user;
        Video video;
        /** The time the app sent, and the time the server received it. */
        long time, activityAt;
    }

    /** A failed request: its status and the message sent back as {"error": ...}. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Req {
        String method, base;
        String[] seg;
        Headers headers;
        byte[] body;
        final Map<String, String> p = new HashMap<String, String>();

        /** True for this method and path pattern; a "*" segment of the pattern matches any one. */
        boolean is(String m, String pattern) {
            final String[] pat = pattern.split("/");
            if (!method.equals(m) || pat.length != seg.length) {
                return false;
            }
            for (int i = 0; i < pat.length; i++) {
                if (!pat[i].equals("*") && !pat[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        String need(String key) {
            final String v = p.get(key);
            if (v == null || v.length() == 0) {
                throw new Fail(422, key + " is missing");
            }
            return v;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, User> facebookTokens = new HashMap<String, User>();
    private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
    private int serial;
    private int chunksTaken;
    private final List<String> passwordResets = new ArrayList<String>();
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        final BackendServer s = new BackendServer();
        if (args.length > 1) {
            s.betaVersion = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            s.betaUrl = args[2];
        }
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + s.url() + "/api/ (-Dcytetia.server=127.0.0.1:" + s.port() + ")");
    }

    /** Listens on 127.0.0.1 at port, or at a free port when port is 0. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a stand-in for Api in this process: at the port the "cytetia.server" system property
     * names, or at a free port, which the property then names. Api reads the property once, when
     * its class loads, so it must be set before then.
     */
    public static BackendServer startForApi() throws IOException {
        final String setting = System.getProperty("cytetia.server");
        final BackendServer s = new BackendServer();
        s.start(setting == null ? 0 : Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1)));
        System.setProperty("cytetia.server", "127.0.0.1:" + s.port());
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** How many upload_chunk requests have been taken. */
    public synchronized int chunksTaken() {
        return chunksTaken;
    }

    /** The emails that password resets were asked for, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<String>(passwordResets);
    }

    /** The users who reported a video, in order. */
    public synchronized List<String> reports(String videoUrlkey) {
        return new ArrayList<String>(video(videoUrlkey).reports);
    }

    /** The services a video was shared to, in order. */
    public synchronized List<String> shares(String videoUrlkey) {
        final List<String> l = new ArrayList<String>();
        for (String[] share : video(videoUrlkey).shares) {
            l.add(share[1]);
        }
        return l;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            final Req r = new Req();
            r.method = ex.getRequestMethod();
            r.headers = ex.getRequestHeaders();
            r.body = readAll(ex.getRequestBody());
            final String host = r.headers.getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            final String path = ex.getRequestURI().getRawPath();
            r.seg = path.replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < r.seg.length; i++) {
                r.seg[i] = URLDecoder.decode(r.seg[i], "UTF-8");
            }
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            final String type = r.headers.getFirst("Content-Type");
            // A chunk is raw bytes, whatever type a client gives it.
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !path.endsWith("/upload_chunk")) {
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.p);
            }
            synchronized (this) {
                if (r.seg[0].equals("api")) {
                    r.seg = Arrays.copyOfRange(r.seg, 1, r.seg.length);
                    reply = api(r);
                } else if (r.seg[0].equals("media") && r.method.equals("GET")) {
                    reply = media(r);
                } else {
                    throw new Fail(404, "no such path");
                }
            }
        } catch (Fail f) {
            reply = json(f.status, obj("error", f.getMessage()));
        } catch (RuntimeException e) {
            reply = json(500, obj("error", e.toString()));
        }
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        // A length of -1 sends no body; 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply api(Req r) {
        final Map<String, String> p = r.p;
        // Calls without an auth_token first.
        if (r.is("POST", "user/facebook")) {
            final String accessToken = r.need("access_token");
            User u = facebookTokens.get(accessToken);
            if (u == null) {
                u = newUser("User", Integer.toString(users.size() + 1));
                u.facebookId = Long.toString(100000000L + serial);
                u.services.put("facebook", u.firstName + " " + u.lastName);
                u.setUpAt = u.createdAt + setUpMillis;
                facebookTokens.put(accessToken, u);
            }
            serviceToken(u, "facebook", accessToken, p.get("expires_in"));
            final String authToken = newToken();
            tokens.put(authToken, u);
            return ok(obj("auth_token", authToken));
        }
        if (r.is("POST", "user/login")) {
            final User u = byEmail(r.need("email"));
            if (u == null || u.password.length() == 0 || !u.password.equals(r.need("password"))) {
                throw new Fail(401, "wrong email or password");
            }
            final String authToken = newToken();
            tokens.put(authToken, u);
            return ok(obj("auth_token", authToken));
        }
        if (r.is("POST", "user")) {
            final String email = r.need("user[email]");
            final String password = r.need("user[password]");
            final String firstName = r.need("user[first_name]");
            if (!email.contains("@")) {
                throw new Fail(422, "user[email] is not an email address");
            }
            if (byEmail(email) != null) {
                throw new Fail(422, "an account with this email exists");
            }
            final User u = newUser(firstName, p.containsKey("user[last_name]") ? p.get("user[last_name]") : "");
            u.email = email;
            u.login = p.containsKey("user[login]") ? p.get("user[login]") : email;
            u.phone = p.containsKey("user[phone]") ? p.get("user[phone]") : "";
            u.password = password;
            final String authToken = newToken();
            tokens.put(authToken, u);
            return ok(obj("auth_token", authToken));
        }
        if (r.is("POST", "user/password")) {
            final String email = r.need("email");
            if (byEmail(email) == null) {
                throw new Fail(404, "no account with this email");
            }
            passwordResets.add(email);
            return ok(obj("email", email));
        }
        if (r.is("GET", "config")) {
            return ok(settings);
        }
        if (r.is("GET", "public/hashtags")) {
            return ok(hashtags(r, ""));
        }
        if (r.is("GET", "beta_versions")) {
            return ok(obj("android", list(obj("version", betaVersion, "notes", betaNotes,
                    "url", betaUrl, "continue", betaContinue))));
        }
        if (r.is("GET", "videos/*/inc_views")) {
            final Video v = video(r.seg[1]);
            v.views++;
            return ok(obj("views", v.views));
        }
        if (r.is("PUT", "upload_chunk")) {
            final Video v = uploading(r);
            if (v.file != null) {
                throw new Fail(409, "video already uploaded");
            }
            final int sequence;
            try {
                sequence = Integer.parseInt(r.headers.getFirst("X-SC-sequence"));
            } catch (NumberFormatException e) {
                throw new Fail(422, "X-SC-sequence is missing");
            }
            final byte[] old = v.chunks.put(sequence, r.body);
            chunksTaken++;
            return old == null ? json(201, obj("sequence", sequence, "bytes", r.body.length))
                    : new Reply(204, null, new byte[0]);
        }
        if (r.is("POST", "video_uploaded")) {
            final Video v = uploading(r);
            if (v.file == null) {
                final ByteArrayOutputStream joined = new ByteArrayOutputStream();
                int next = 0;
                for (Map.Entry<Integer, byte[]> e : v.chunks.entrySet()) {
                    if (e.getKey() != next++) {
                        throw new Fail(422, "chunk " + (next - 1) + " is missing");
                    }
                    joined.write(e.getValue(), 0, e.getValue().length);
                }
                if (next == 0) {
                    throw new Fail(422, "no chunks");
                }
                v.file = joined.toByteArray();
                v.chunks.clear();
                v.format = p.containsKey("format") ? p.get("format") : "";
                v.length = p.containsKey("set_length") ? Double.parseDouble(p.get("set_length")) : -1;
                v.startedAt = parseDate(p.get("set_started_at"), v.createdAt);
                if (p.containsKey("set_title")) {
                    v.title = p.get("set_title");
                }
                v.sortkey = String.format("%s.%06dZ", formatDate(v.startedAt, "yyyy-MM-dd'T'HH:mm:ss"), ++serial);
            }
            return ok(obj("urlkey", v.urlkey, "bytes", v.file.length));
        }
        if (r.is("POST", "videos/*/actors") && !p.containsKey("auth_token")) {
            final Video v = video(r.seg[1]);
            if (!v.uploadToken.equals(p.get("upload_token"))) {
                throw new Fail(401, "bad upload_token");
            }
            return ok(publicUser(tag(r, v), v.owner, r.base));
        }

        final User me = tokens.get(p.get("auth_token"));
        if (me == null) {
            throw new Fail(401, "bad auth_token");
        }
        if (r.is("DELETE", "user/login")) {
            tokens.remove(p.get("auth_token"));
            return ok(obj());
        }
        if (r.is("GET", "user")) {
            return ok(profile(privateUser(me, r.base), me));
        }
        if (r.is("GET", "user/status")) {
            int following = 0;
            for (String urlkey : me.following) {
                following += users.get(urlkey).phantom ? 0 : 1;
            }
            return ok(obj("nb_following_no_robot", following, "next_action", registered(me) ? "show_feed" : "wait"));
        }
        if (r.is("PUT", "user")) {
            if (p.containsKey("user[email]") && !p.get("user[email]").contains("@")) {
                throw new Fail(422, "user[email] is not an email address");
            }
            if (p.containsKey("user[password]")) {
                final String old = p.containsKey("user[old_password]") ? p.get("user[old_password]") : "";
                if (!me.password.equals(old)) {
                    throw new Fail(403, "wrong old password");
                }
                me.password = r.need("user[password]");
            }
            for (String field : new String[] {"first_name", "last_name", "email", "phone"}) {
                final String value = p.get("user[" + field + "]");
                if (value == null) {
                    continue;
                }
                if (field.equals("first_name")) {
                    me.firstName = value;
                } else if (field.equals("last_name")) {
                    me.lastName = value;
                } else if (field.equals("email")) {
                    me.email = value;
                } else {
                    me.phone = value;
                }
            }
            if (p.containsKey("user[picture]")) {
                // The app sends the picture file's bytes in Base64.
                me.picture = java.util.Base64.getDecoder().decode(p.get("user[picture]"));
                me.pictureVersion++;
            }
            if (p.containsKey("profile[cover]")) {
                me.cover = java.util.Base64.getDecoder().decode(p.get("profile[cover]"));
                me.coverVersion++;
            }
            for (Map.Entry<String, String> e : p.entrySet()) {
                final Matcher m = Pattern.compile("user\\[(\\w+)\\](?:\\[(\\w+)\\])?").matcher(e.getKey());
                if (m.matches() && m.group(2) == null && PROFILE_FIELDS.contains(m.group(1))) {
                    final String v = e.getValue();
                    me.profile.put(m.group(1), v.matches("true|false") ? (Object) Boolean.valueOf(v)
                            : v.matches("\\d{1,9}") ? (Object) Integer.valueOf(v) : v);
                } else if (m.matches() && "notification_settings".equals(m.group(1)) && PUSH_KINDS.contains(m.group(2))) {
                    me.pushKinds.put(m.group(2), Boolean.valueOf(e.getValue()));
                }
            }
            return ok(privateUser(me, r.base));
        }
        if (r.is(r.method, "v2/user/*")) {
            final String service = r.seg[2];
            final String key = SERVICE_NAME_KEYS.get(service);
            if (key == null) {
                throw new Fail(404, "no such service");
            }
            if (r.method.equals("POST") && p.containsKey("access_token")) {
                serviceToken(me, service, r.need("access_token"), p.get("expires_in"));
                me.services.put(service, me.firstName + " " + me.lastName);
            } else if (r.method.equals("POST")) {
                final String login = p.containsKey("username") ? r.need("username") : r.need("email");
                r.need("password");
                me.services.put(service, login);
            } else if (r.method.equals("DELETE")) {
                me.services.remove(service);
                me.serviceTokens.remove(service);
                return ok(obj());
            }
            final String name = me.services.get(service);
            final Map<String, Object> account = name == null ? obj() : obj(key, name);
            if ("true".equals(p.get("with_user"))) {
                account.put("user", privateUser(me, r.base));
            }
            return ok(account);
        }
        if (r.is("POST", "user/videos")) {
            final String phoneTag = r.need("video[phone_tag]");
            for (Video v : videos.values()) {
                if (v.owner == me && v.phoneTag.equals(phoneTag)) {
                    return ok(videoResponse(v));
                }
            }
            final Video v = new Video();
            v.urlkey = "v" + (++serial);
            v.phoneTag = phoneTag;
            v.uploadToken = newToken();
            v.owner = me;
            v.createdAt = System.currentTimeMillis();
            videos.put(v.urlkey, v);
            return ok(videoResponse(v));
        }
        if (r.is("PUT", "user/videos/*") || r.is("DELETE", "user/videos/*")) {
            final Video v = video(r.seg[2]);
            if (v.owner != me) {
                throw new Fail(403, "not your video");
            }
            if (r.method.equals("PUT")) {
                v.title = p.containsKey("video[title]") ? p.get("video[title]") : v.title;
                if (p.containsKey("video[privacy_level]")) {
                    if (!p.get("video[privacy_level]").matches("[012]")) {
                        throw new Fail(422, "video[privacy_level] is not 0, 1 or 2");
                    }
                    v.privacy = Integer.parseInt(p.get("video[privacy_level]"));
                }
            } else {
                v.deletedAt = System.currentTimeMillis();
            }
            return ok(videoResponse(v));
        }
        if (r.is("GET", "users/*/videos")) {
            final User u = user(r.seg[1]);
            return ok(videoList(r, me, v -> v.owner == u));
        }
        if (r.is("GET", "users/*/tagged_in")) {
            final User u = user(r.seg[1]);
            return ok(videoList(r, me, v -> v.actors.contains(u)));
        }
        if (r.is("GET", "users/*/videos/likes")) {
            final User u = user(r.seg[1]);
            return ok(videoList(r, me, v -> v.likes.stream().anyMatch(f -> f.user == u)));
        }
        if (r.is("GET", "search/videos")) {
            final String keyword = r.need("keyword").toLowerCase(Locale.US);
            return ok(videoList(r, me, v -> v.title.toLowerCase(Locale.US).contains(keyword)));
        }
        if (r.is("GET", "search/hashtags")) {
            return ok(hashtags(r, r.need("keyword").replace("#", "").toLowerCase(Locale.US)));
        }
        if (r.is("GET", "user/feed")) {
            return ok(videoList(r, me, v -> me.following.contains(v.owner.urlkey)));
        }
        if (r.is("GET", "videos/*")) {
            final Video v = video(r.seg[1]);
            if (!visible(v, me)) {
                throw new Fail(404, "no such video");
            }
            return ok(publicVideo(v, me, r.base));
        }
        if (r.is("POST", "videos/*/report")) {
            final Video v = video(r.seg[1]);
            v.reports.add(me.urlkey);
            return ok(obj("reports_count", v.reports.size()));
        }
        if (r.is("GET", "users/*")) {
            final User u = user(r.seg[1]);
            return ok(profile(publicUser(u, me, r.base), u));
        }
        // Of the signed-in user, or of the one user_id names.
        if (r.is("GET", "user/following")) {
            final User of = p.containsKey("user_id") ? user(p.get("user_id")) : me;
            return ok(userList(me, r.base, u -> of.following.contains(u.urlkey)));
        }
        if (r.is("GET", "user/followers")) {
            final User of = p.containsKey("user_id") ? user(p.get("user_id")) : me;
            return ok(userList(me, r.base, u -> u.following.contains(of.urlkey)));
        }
        final Predicate<User> suggestable = u -> u != me && !u.phantom && !me.following.contains(u.urlkey);
        if (r.is("GET", "user/suggest/following")) {
            return ok(userList(me, r.base, suggestable));
        }
        if (r.is("GET", "user/suggest/facebook") || r.is("GET", "user/suggest/twitter")) {
            final String service = r.seg[2];
            return ok(userList(me, r.base, suggestable.and(u -> u.services.containsKey(service))));
        }
        if (r.is("GET", "user/suggest/search")) {
            // Everyone who matches but oneself and phantoms; followed_by_you tells the followed ones.
            final String q = r.need("q").toLowerCase(Locale.US);
            return ok(userList(me, r.base, u -> u != me && !u.phantom
                    && (u.firstName + " " + u.lastName).toLowerCase(Locale.US).contains(q)));
        }
        if (r.is("POST", "v2/user/suggest/address_book")) {
            // The book is [{"email":{"home":"a@b"}},{"phone":{"home":"555"}}, ...].
            final Set<String> known = new HashSet<String>();
            final Matcher m = Pattern.compile("\"(?:email|phone)\"\\s*:\\s*\\{\\s*\"home\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .matcher(r.need("address_book"));
            while (m.find()) {
                known.add(contactKey(m.group(1).replaceAll("\\\\(.)", "$1")));
            }
            return ok(userList(me, r.base, suggestable.and(
                    u -> known.contains(contactKey(u.email)) || known.contains(contactKey(u.phone)))));
        }
        if (r.is("GET", "user/suggest/tagging")) {
            final List<Object> actors = new ArrayList<Object>();
            for (User u : users.values()) {
                if (!u.phantom && (me.following.contains(u.urlkey) || u.following.contains(me.urlkey))) {
                    actors.add(obj("urlkey", u.urlkey, "facebook_id", u.facebookId.length() > 0 ? u.facebookId : null,
                            "first_name", u.firstName, "last_name", u.lastName, "picture", pictureUrl(u, r.base)));
                }
            }
            return ok(actors);
        }
        if (r.is("POST", "user/following")) {
            final List<Object> followed = new ArrayList<Object>();
            for (String urlkey : r.need("urlkey").split(";")) {
                final User u = user(urlkey);
                if (u == me || u.phantom) {
                    throw new Fail(422, "cannot follow " + urlkey);
                }
                me.following.add(u.urlkey);
                followed.add(publicUser(u, me, r.base));
            }
            return ok("array".equals(p.get("return_type")) ? followed : followed.get(0));
        }
        if (r.is("DELETE", "user/following/*")) {
            if (!me.following.remove(r.seg[2])) {
                throw new Fail(404, "not following " + r.seg[2]);
            }
            return ok(obj());
        }
        if (r.is("POST", "videos/*/actors")) {
            return ok(publicUser(tag(r, video(r.seg[1])), me, r.base));
        }
        if (r.is("DELETE", "videos/*/actors/*")) {
            final Video v = video(r.seg[1]);
            final User actor = users.get(r.seg[3]);
            if (v.owner != me && actor != me) {
                throw new Fail(403, "not your video");
            }
            if (actor == null || !v.actors.remove(actor)) {
                throw new Fail(404, "not tagged");
            }
            return ok(obj());
        }
        if (r.is("GET", "videos/*/responses")) {
            final Video v = video(r.seg[1]);
            return ok(obj("comments", feedbackList(v.comments, me, r.base),
                    "likes", feedbackList(v.likes, me, r.base)));
        }
        if (r.is("POST", "videos/*/responses")) {
            final Video v = video(r.seg[1]);
            final boolean like = p.containsKey("like[liked_at]");
            if (like) {
                for (Feedback f : v.likes) {
                    if (f.user == me) {
                        return ok(feedback(f, me, r.base));
                    }
                }
            }
            final Feedback f = new Feedback();
            f.urlkey = "r" + (++serial);
            f.user = me;
            f.video = v;
            f.activityAt = System.currentTimeMillis();
            if (like) {
                f.time = parseDate(p.get("like[liked_at]"), f.activityAt);
                v.likes.add(f);
            } else {
                f.message = r.need("comment[message]");
                f.time = parseDate(p.get("comment[written_at]"), f.activityAt);
                v.comments.add(f);
            }
            return ok(feedback(f, me, r.base));
        }
        if (r.is("POST", "videos/*/share/*")) {
            final Video v = video(r.seg[1]);
            if (!SERVICE_NAME_KEYS.containsKey(r.seg[3])) {
                throw new Fail(404, "no such service");
            }
            v.shares.add(new String[] {me.urlkey, r.seg[3], p.containsKey("message") ? p.get("message") : ""});
            // What the app's Facebook feed dialog posts: the video's web page, title and thumbnail.
            final String thumb = v.file != null ? r.base + "/media/thumbnails/" + v.urlkey + ".png" : null;
            return ok(obj("service", r.seg[3], "shares_count", v.shares.size(), "urlkey", v.urlkey,
                    "params", obj("link", "https://videoapp.example/v/" + v.urlkey, "name", v.title, "picture", thumb,
                            "caption", "by " + v.owner.firstName + " " + v.owner.lastName)));
        }
        if (r.is("GET", "user/notifications")) {
            // Whole seconds, as the dates the app sends back carry no milliseconds.
            final long since = parseDate(p.get("since"), Long.MIN_VALUE) / 1000;
            final List<Feedback> happened = new ArrayList<Feedback>();
            for (Video v : videos.values()) {
                if (v.owner == me && v.deletedAt < 0) {
                    happened.addAll(v.likes);
                    happened.addAll(v.comments);
                }
            }
            happened.sort((a, b) -> Long.compare(a.activityAt, b.activityAt));
            final List<Object> highlights = new ArrayList<Object>();
            for (Feedback f : happened) {
                if (f.user != me && f.activityAt / 1000 > since) {
                    highlights.add(obj("reason", f.message == null ? "like" : "comment",
                            "activity_at", formatDate(f.activityAt, null), "video_urlkey", f.video.urlkey));
                }
            }
            return ok(obj("video_highlights", highlights));
        }
        if (r.is("POST", "user/phone_push")) {
            r.need("service");
            me.pushIds.add(r.need("content"));
            return ok(obj("push_ids", me.pushIds.size()));
        }
        if (r.is("DELETE", "user/phone_push")) {
            if (!me.pushIds.remove(r.need("content"))) {
                throw new Fail(404, "not registered");
            }
            return ok(obj("push_ids", me.pushIds.size()));
        }
        throw new Fail(404, "no such endpoint: " + r.method + " " + String.join("/", r.seg));
    }

    /** Users' pictures, video thumbnails and the uploaded video files. */
    private Reply media(Req r) {
        if (r.seg.length == 3 && r.seg[1].equals("services")) {
            // Icons of the share services the "share_services" setting lists, one per file name.
            return new Reply(200, "image/png", placeholder(r.seg[2], 52, 40));
        }
        if (r.seg.length == 4 && r.seg[1].equals("users")) {
            final User u = user(r.seg[2]);
            if (r.seg[3].startsWith("cover")) {
                return u.cover != null ? new Reply(200, "application/octet-stream", u.cover)
                        : new Reply(200, "image/png", placeholder("cover" + u.urlkey, 200, 100));
            }
            return u.picture != null ? new Reply(200, "application/octet-stream", u.picture)
                    : new Reply(200, "image/png", placeholder(u.urlkey, 100, 100));
        }
        final String name = r.seg.length == 3 ? r.seg[2] : "";
        final Video v = video(name.replaceAll("\\..*", ""));
        if (v.file == null) {
            throw new Fail(404, "not uploaded");
        }
        if (r.seg[1].equals("thumbnails")) {
            return new Reply(200, "image/png", placeholder(v.urlkey, 150, 112));
        } else if (r.seg[1].equals("videos")) {
            return new Reply(200, v.format.length() > 0 ? v.format : "application/octet-stream", v.file);
        }
        throw new Fail(404, "no such media");
    }

    private User newUser(String firstName, String lastName) {
        final User u = new User();
        u.urlkey = "u" + (++serial);
        u.firstName = firstName;
        u.lastName = lastName;
        u.createdAt = u.setUpAt = System.currentTimeMillis();
        users.put(u.urlkey, u);
        return u;
    }

    /** The account whose email or login this is. */
    private User byEmail(String email) {
        for (User u : users.values()) {
            if (!u.phantom && (u.email.equalsIgnoreCase(email) || u.login.equalsIgnoreCase(email))) {
                return u;
            }
        }
        return null;
    }

    /** Keeps a service's token; expiresIn is in seconds from now, 0 or less (or none) for never. */
    private static void serviceToken(User u, String service, String accessToken, String expiresIn) {
        long expires = -1;
        try {
            final long in = Long.parseLong(expiresIn);
            expires = in > 0 ? System.currentTimeMillis() / 1000 + in : -1;
        } catch (NumberFormatException e) {
            // never
        }
        u.serviceTokens.put(service, obj("access_token", accessToken, "expires_at_timestamp", expires));
    }

    /** The actor named by actor[urlkey], or by actor[facebook_id]: a phantom if nobody has it. */
    private User tag(Req r, Video v) {
        User actor = null;
        final String facebookId = r.p.get("actor[facebook_id]");
        if (r.p.containsKey("actor[urlkey]")) {
            actor = user(r.p.get("actor[urlkey]"));
        } else if (facebookId != null) {
            for (User u : users.values()) {
                if (u.facebookId.equals(facebookId)) {
                    actor = u;
                }
            }
            if (actor == null) {
                actor = newUser(r.need("actor[first_name]"), r.p.containsKey("actor[last_name]") ? r.p.get("actor[last_name]") : "");
                actor.facebookId = facebookId;
                actor.phantom = true;
            }
        } else {
            throw new Fail(422, "actor[urlkey] or actor[facebook_id] is missing");
        }
        if (!v.actors.contains(actor)) {
            v.actors.add(actor);
        }
        return actor;
    }

    private Video uploading(Req r) {
        final String token = r.headers.getFirst("X-SCAuthorization");
        for (Video v : videos.values()) {
            if (v.uploadToken.equals(token)) {
                if (!v.urlkey.equals(r.headers.getFirst("X-SC-videourlkey"))) {
                    throw new Fail(422, "X-SC-videourlkey does not match the upload token");
                }
                return v;
            }
        }
        throw new Fail(401, "bad upload token");
    }

    private User user(String urlkey) {
        final User u = users.get(urlkey);
        if (u == null) {
            throw new Fail(404, "no such user");
        }
        return u;
    }

    private Video video(String urlkey) {
        final Video v = videos.get(urlkey);
        if (v == null || v.deletedAt >= 0) {
            throw new Fail(404, "no such video");
        }
        return v;
    }

    private List<Object> userList(User viewer, String base, Predicate<User> which) {
        final List<Object> l = new ArrayList<Object>();
        for (User u : users.values()) {
            if (which.test(u)) {
                l.add(publicUser(u, viewer, base));
            }
        }
        return l;
    }

    /** Uploaded videos, newest sortkey first, those before the "after" cursor, at most "limit". */
    private List<Object> videoList(Req r, User viewer, Predicate<Video> which) {
        final TreeMap<String, Video> sorted = new TreeMap<String, Video>();
        final String after = r.p.get("after");
        for (Video v : videos.values()) {
            if (v.file != null && v.deletedAt < 0 && visible(v, viewer) && which.test(v) && (after == null || v.sortkey.compareTo(after) < 0)) {
                sorted.put(v.sortkey, v);
            }
        }
        final int limit = r.p.containsKey("limit") ? Integer.parseInt(r.p.get("limit")) : 20;
        final List<Object> l = new ArrayList<Object>();
        for (Video v : sorted.descendingMap().values()) {
            if (l.size() < limit) {
                l.add(publicVideo(v, viewer, r.base));
            }
        }
        return l;
    }

    /** Whether the viewer may see the video, by its privacy level. */
    private static boolean visible(Video v, User viewer) {
        return v.privacy == 2 || v.owner == viewer || v.privacy == 1 && viewer.following.contains(v.owner.urlkey);
    }

    /** Adds the counts a profile shows. */
    private Map<String, Object> profile(Map<String, Object> fields, User u) {
        int likes = 0, tagged = 0, followers = 0;
        for (Video v : videos.values()) {
            if (v.file != null && v.deletedAt < 0) {
                tagged += v.actors.contains(u) ? 1 : 0;
                likes += v.likes.stream().anyMatch(f -> f.user == u) ? 1 : 0;
            }
        }
        for (User o : users.values()) {
            followers += o.following.contains(u.urlkey) ? 1 : 0;
        }
        fields.putAll(obj("followers_count", followers, "following_count", u.following.size(),
                "videos_count", ownVideos(u),
                "likes_count", likes, "tagged_count", tagged));
        return fields;
    }

    /**
     * The #hashtags in the uploaded videos' titles that contain keyword, the most used first, as
     * {"name", "videos_count"}; "offset" and "limit" (default 30) take a part of them.
     */
    private List<Object> hashtags(Req r, String keyword) {
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Video v : videos.values()) {
            if (v.file != null && v.deletedAt < 0) {
                final Set<String> tags = new HashSet<String>();
                final Matcher m = Pattern.compile("#(\\w+)").matcher(v.title.toLowerCase(Locale.US));
                while (m.find()) {
                    tags.add(m.group(1));
                }
                for (String tag : tags) {
                    counts.merge(tag, 1, Integer::sum);
                }
            }
        }
        final List<String> names = new ArrayList<String>(counts.keySet());
        names.removeIf(name -> !name.contains(keyword));
        names.sort((a, b) -> counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a));
        final int offset = r.p.containsKey("offset") ? Integer.parseInt(r.p.get("offset")) : 0;
        final int limit = r.p.containsKey("limit") ? Integer.parseInt(r.p.get("limit")) : 30;
        final List<Object> l = new ArrayList<Object>();
        for (String name : names.subList(Math.min(offset, names.size()), Math.min(offset + limit, names.size()))) {
            l.add(obj("name", name, "videos_count", counts.get(name)));
        }
        return l;
    }

    private String pictureUrl(User u, String base) {
        return base + "/media/users/" + u.urlkey + "/" + u.pictureVersion + ".png";
    }

    /** The number of uploaded videos the user owns, which every user object carries. */
    private int ownVideos(User u) {
        int count = 0;
        for (Video v : videos.values()) {
            count += v.file != null && v.deletedAt < 0 && v.owner == u ? 1 : 0;
        }
        return count;
    }

    private static boolean registered(User u) {
        return System.currentTimeMillis() >= u.setUpAt;
    }

    private Map<String, Object> publicUser(User u, User viewer, String base) {
        return obj("urlkey", u.urlkey, "created_at", u.createdAt, "registered", registered(u), "first_name", u.firstName, "last_name", u.lastName,
                "picture", pictureUrl(u, base), "own_videos_count", ownVideos(u), "source", u.phantom ? "facebook" : "cytetia",
                "following_you", u.following.contains(viewer.urlkey),
                "followed_by_you", viewer.following.contains(u.urlkey));
    }

    private Map<String, Object> privateUser(User u, String base) {
        final Map<String, Object> fields = obj("urlkey", u.urlkey, "created_at", u.createdAt, "registered", registered(u), "first_name", u.firstName, "last_name", u.lastName,
                "phone", u.phone, "facebook_id", u.facebookId, "login", u.login, "email", u.email,
                "picture", pictureUrl(u, base), "own_videos_count", ownVideos(u), "source", "cytetia", "private_profile", false,
                "service_tokens", u.serviceTokens.isEmpty() ? null : u.serviceTokens,
                "services", u.services.isEmpty() ? null : u.services, "notification_settings", u.pushKinds,
                "cover", u.cover == null ? null : obj("url", base + "/media/users/" + u.urlkey + "/cover" + u.coverVersion + ".png"));
        fields.putAll(u.profile);
        // A linked account shows on the profile unless the user turned it off (show_<service>).
        for (String service : new String[] {"facebook", "twitter", "instagram"}) {
            if (u.services.containsKey(service) && !Boolean.FALSE.equals(u.profile.get("show_" + service))) {
                fields.put(service + "_profile", u.services.get(service));
            }
        }
        return fields;
    }

    private Map<String, Object> videoResponse(Video v) {
        return obj("urlkey", v.urlkey, "title", v.title, "phone_tag", v.phoneTag, "upload_token", v.uploadToken,
                "started_at", v.startedAt >= 0 ? formatDate(v.startedAt, null) : null,
                "deleted_at", v.deletedAt >= 0 ? formatDate(v.deletedAt, null) : null,
                "length", v.length >= 0 ? v.length : null);
    }

    private Map<String, Object> publicVideo(Video v, User viewer, String base) {
        final List<Object> real = new ArrayList<Object>();
        final List<Object> phantom = new ArrayList<Object>();
        for (User a : v.actors) {
            (a.phantom ? phantom : real).add(publicUser(a, viewer, base));
        }
        boolean liked = false;
        for (Feedback f : v.likes) {
            liked |= f.user == viewer;
        }
        final List<Object> thumbnails = new ArrayList<Object>();
        final List<Object> files = new ArrayList<Object>();
        if (v.file != null) {
            thumbnails.add(obj("urlkey", "t" + v.urlkey, "media_url", base + "/media/thumbnails/" + v.urlkey + ".png",
                    "format", "png", "width", 150, "height", 112, "time_offset", 0));
            final String container = v.format.equals("video/3gpp") ? "3gp"
                    : v.format.startsWith("video/") ? v.format.substring(6) : "bin";
            files.add(obj("urlkey", "f" + v.urlkey, "media_url", base + "/media/videos/" + v.urlkey + "." + container,
                    "bytes", v.file.length, "container_format", container, "audio_codec", "", "video_codec", ""));
        }
        return obj("urlkey", v.urlkey, "title", v.title, "sortkey", v.sortkey,
                "started_at", formatDate(v.startedAt >= 0 ? v.startedAt : v.createdAt, null),
                "length", v.length >= 0 ? (int) Math.round(v.length) : null,
                "user", publicUser(v.owner, viewer, base), "thumbnails", thumbnails, "files", files,
                "real_actors", real, "phantom_actors", phantom, "likes_count", v.likes.size(),
                "comments_count", v.comments.size(), "liked_by_you", liked, "views_count", v.views,
                "privacy_level", v.privacy);
    }

    private Map<String, Object> feedback(Feedback f, User viewer, String base) {
        return obj("urlkey", f.urlkey, f.message == null ? "liked_at" : "written_at", formatDate(f.time, null),
                "message", f.message, "user", publicUser(f.user, viewer, base), "video", obj("urlkey", f.video.urlkey));
    }

    private List<Object> feedbackList(List<Feedback> l, User viewer, String base) {
        final List<Object> out = new ArrayList<Object>();
        for (Feedback f : l) {
            out.add(feedback(f, viewer, base));
        }
        return out;
    }

    private static String contactKey(String s) {
        return s.contains("@") ? s.trim().toLowerCase(Locale.US) : s.replaceAll("[^0-9]", "");
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Dates as the app parses them: 2012-05-01T13:45:00+0000, or in the given pattern (UTC). */
    private static String formatDate(long time, String pattern) {
        final SimpleDateFormat f = new SimpleDateFormat(pattern != null ? pattern : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** Reads +0000 as well as GMT+00:00, which the app sends on Android. */
    private static long parseDate(String s, long fallback) {
        try {
            return s == null ? fallback : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }

    /** A plain image in a colour of its own for each key. */
    private static byte[] placeholder(String key, int width, int height) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static Reply ok(Object value) {
        return json(200, value);
    }

    private static Reply json(int status, Object value) {
        final StringBuilder sb = new StringBuilder();
        write(sb, value);
        return new Reply(status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An object from key, value pairs. Keys with a null value are left out. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        final Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                m.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return m;
    }

    private static List<Object> list(Object... values) {
        return new ArrayList<Object>(Arrays.asList(values));
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) value) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
