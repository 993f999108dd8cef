// Stand-in for the app's server (the hosts app.example, service.example, reports.example and api.example):
// a small working replacement on the JDK's HttpServer. It keeps accounts, spaces, locations and groups,
// check-ins with their notes, devices, the schedule, work stats and ledgers in memory, loaded from its data
// file (accounts.json beside this file), and answers the /rest/ endpoints that the app's two clients call.
package com.veldaro.nuba.server;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.*;

public class NubaServer {

    static final String DATA = "stubs/com/veldaro/nuba/server/accounts.json";
    static final long H = 3600_000L;
    static final ObjectMapper JSON = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static class Account {
        public long id;
        public String phone, password, fullname, role = "USER", idNumber, company, cid;
        public boolean gadm;
        public List<Long> spaces = new ArrayList<>();
        final Map<String, Map<String, Object>> devices = new HashMap<>();
    }

    public static class Loc {
        public long id;
        public String name, keyword, description, ledgerId, tag;
        public Double lat, lon;
        public boolean enabled = true;
        public int s = 100;
    }

    public static class Group {
        public long id;
        public String name;
        public List<Long> locations = new ArrayList<>();
        public List<String> members = new ArrayList<>();
    }

    /** A check-in record or a shift of the schedule; in the data file in and out are hours from the server's start. */
    public static class Entry {
        public long id, locId;
        public String phone, note;
        public double in;
        public Double out, lat, lon;
        public Integer accuracy;
        String creation = "APP";
        long inTime;
        Long outTime;
    }

    public static class Space {
        public long id;
        public String name, ltype = "OTHER", message;
        public int pos;
        public boolean noteRequired;
        public List<Loc> locations = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();
        public List<Entry> schedule = new ArrayList<>(), records = new ArrayList<>();
        final List<Map<String, Object>> mails = new ArrayList<>();
        long lastlu;
    }

    public static class Data {
        public List<Account> accounts = new ArrayList<>();
        public List<Space> spaces = new ArrayList<>();
    }

    /** An answer other than 200, thrown out of the handlers. */
    static class Answer extends RuntimeException {
        final int code;
        final Object body;

        Answer(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    static HttpServer server;
    static Data data;
    static long t0, nextId;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085, args.length > 1 ? args[1] : DATA);
        System.out.println("Server stand-in listening on http://127.0.0.1:" + port + "/rest/");
    }

    /** Starts on 127.0.0.1 with the data file under the project directory; port 0 takes a free port. */
    public static int start(int port) throws IOException {
        return start(port, DATA);
    }

    public static synchronized int start(int port, String dataFile) throws IOException {
        stop();
        data = JSON.readValue(new File(dataFile), Data.class);
        t0 = System.currentTimeMillis();
        nextId = 1000;
        for (Space s : data.spaces) {
            s.lastlu = t0 / 1000 * 1000;
            for (Entry e : s.schedule) timed(e);
            for (Entry e : s.records) timed(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/", NubaServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void timed(Entry e) {
        e.id = ++nextId;
        e.inTime = t0 + (long) (e.in * H);
        e.outTime = e.out == null ? null : t0 + (long) (e.out * H);
    }

    static void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            a = new Answer(200, route(ex));
        } catch (Answer x) {
            a = x;
        } catch (Exception x) {
            a = new Answer(500, error(1, x.toString()));
        }
        byte[] b = a.body == null ? new byte[0] : JSON.writeValueAsBytes(a.body);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        if (a.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"nuba\"");
        ex.sendResponseHeaders(a.code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    static Object route(HttpExchange ex) throws IOException {
        Headers h = ex.getRequestHeaders();
        String path = ex.getRequestURI().getPath().substring("/rest/".length()), call = ex.getRequestMethod() + " " + path;
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (h.getFirst("v") == null) throw new Answer(400, error(52, "The version header v is missing"));
        Account a = login(h.getFirst("Authorization"));
        if (path.startsWith("devices")) return devices(a, call, ex);
        Space s = space(a, h.getFirst("spaceid"));
        switch (call) {
            case "GET status": return status(s, a);
            case "POST status": return event(s, a, JSON.readValue(ex.getRequestBody(), Map.class));
            case "GET l/f": return locations(s, a);
            case "POST l/cu": return save(s, a, JSON.readValue(ex.getRequestBody(), Loc.class));
            case "GET location/delete":
            case "GET location/reenable":
                return enable(s, a, Long.parseLong(Objects.requireNonNullElse(h.getFirst("id"), q.get("id"))), path.endsWith("reenable"));
            case "GET schedule": return schedule(s);
            case "GET i/r": return workStats(s, a);
            case "GET i/gs":
            case "GET i/s":
                return inOut(s, a, path.endsWith("gs"));
            case "GET reports": return ledger(s, a, q);
            case "GET reports/mail": return mail(s, a, q);
        }
        if (call.startsWith("GET note/")) return note(s, a, path.substring("note/".length()));
        throw new Answer(404, error(50, "No such endpoint: " + call));
    }

    static Account login(String auth) {
        String user = "";
        try {
            user = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.ISO_8859_1);
        } catch (RuntimeException e) {
            // no or unreadable credentials: answered below like wrong ones
        }
        for (Account a : data.accounts) if (user.equals(a.phone + ":" + a.password)) return a;
        throw new Answer(401, error(101, "Wrong phone number or password"));
    }

    /** The account's one space, or the one the spaceid header picks; else 300 with the spaces to choose from. */
    static Space space(Account a, String spaceId) {
        List<Space> mine = data.spaces.stream().filter(s -> a.spaces.contains(s.id)).toList();
        if (mine.isEmpty()) throw new Answer(403, null);
        if (mine.size() == 1) return mine.get(0);
        for (Space s : mine) if (String.valueOf(s.id).equals(spaceId)) return s;
        throw new Answer(300, map("code", 71, "message", "Choose a space",
                "data", mine.stream().map(s -> map("id", s.id, "name", s.name)).toList()));
    }

    static Map<String, Object> status(Space s, Account a) {
        Entry r = last(s, a.phone);
        Loc l = r == null ? new Loc() : loc(s, r.locId);
        return map("type", r != null && r.outTime == null ? "IN" : "OUT", "id", r == null ? null : r.id,
                "time", r == null ? null : r.outTime != null ? r.outTime : r.inTime, "inTime", r == null ? null : r.inTime,
                "locId", r == null ? null : r.locId, "locName", l.name, "locDesc", l.description,
                "lat", r == null ? null : r.lat, "lon", r == null ? null : r.lon, "accuracy", r == null ? null : r.accuracy,
                "role", a.role, "aloc", !"REPORTER".equals(a.role), "uloc", "ADMIN".equals(a.role), "gadm", a.gadm,
                "ltype", s.ltype, "pos", s.pos, "lastlu", s.lastlu, "responseMessage", "ok");
    }

    /** Check in (IN), check out (OUT) or move to another location (CHANGE); 201 when the status stays as it is. */
    static Object event(Space s, Account a, Map<String, Object> e) {
        String type = String.valueOf(e.get("type")), note = (String) e.get("note");
        Entry cur = last(s, a.phone);
        boolean in = cur != null && cur.outTime == null, opens = !type.equals("OUT");
        Long locId = "NFC".equals(e.get("source")) ? tagged(s, (String) e.get("tag")).id
                : e.get("locId") == null ? null : ((Number) e.get("locId")).longValue();
        if (type.equals("IN") && in && locId != null && cur.locId == locId || type.equals("OUT") && !in)
            throw new Answer(201, status(s, a));
        if (type.equals("CHANGE") && !in) throw new Answer(400, error(57, "You are not checked in"));
        Loc l = opens ? loc(s, locId) : null;
        if (opens && (l == null || !l.enabled)) throw new Answer(400, error(3, "No such location"));
        if (s.pos != 1 && e.get("lat") == null) throw new Answer(400, error(5, "This space needs your position"));
        if (in && !type.equals("IN") && s.noteRequired && (note == null || note.isBlank()))
            throw new Answer(400, error(80, "This space needs a note when you check out"));
        long now = System.currentTimeMillis();
        if (in) {
            cur.outTime = now;
            if (note != null) cur.note = note;
        }
        if (opens) {
            Entry r = new Entry();
            r.id = ++nextId;
            r.phone = a.phone;
            r.locId = l.id;
            r.inTime = now;
            r.lat = num(e.get("lat"));
            r.lon = num(e.get("lon"));
            r.accuracy = e.get("accuracy") == null ? null : ((Number) e.get("accuracy")).intValue();
            r.creation = "AUTO".equals(e.get("source")) ? "APP_AUTO" : "APP";
            s.records.add(r);
        }
        Map<String, Object> status = status(s, a);
        if (opens && s.message != null) status.put("responseMessage", s.message);
        return status;
    }

    /** The location of an NFC tag: 77 for a tag that no location has, 78 for one of another space. */
    static Loc tagged(Space s, String tag) {
        for (Space sp : data.spaces)
            for (Loc l : sp.locations)
                if (l.tag != null && l.tag.equalsIgnoreCase(tag)) {
                    if (sp != s) throw new Answer(400, error(78, "This tag belongs to another space"));
                    return l;
                }
        throw new Answer(400, error(77, "No location has this tag"));
    }

    /** A member of groups gets only their groups and locations (filtered); deleted locations are left out. */
    static Object locations(Space s, Account a) {
        List<Group> mine = s.groups.stream().filter(g -> g.members.contains(a.phone)).toList();
        return map("filtered", !mine.isEmpty(),
                "groups", (mine.isEmpty() ? s.groups : mine).stream().map(g -> map("id", g.id, "name", g.name,
                        "groupLocations", g.locations.stream().map(id -> map("id", id)).toList())).toList(),
                "locations", s.locations.stream().filter(l -> l.enabled
                        && (mine.isEmpty() || mine.stream().anyMatch(g -> g.locations.contains(l.id)))).toList());
    }

    /** Creates (id 0) or updates a location; answers the Place with its responseCode. */
    static Object save(Space s, Account a, Loc in) {
        boolean create = in.id <= 0;
        if (create ? "REPORTER".equals(a.role) : !"ADMIN".equals(a.role)) return placed(in, "OPERATION_NOT_ALLOWED", null);
        for (Loc o : s.locations) {
            boolean name = o.id != in.id && o.name.equalsIgnoreCase(in.name);
            boolean key = o.id != in.id && in.keyword != null && !in.keyword.isEmpty() && in.keyword.equalsIgnoreCase(o.keyword);
            if (name || key)
                return placed(in, (o.enabled ? "" : "DISABLED_") + (name ? "NAME" : "KEYWORD") + "_EXISTS", "" + o.id);
        }
        Loc l = create ? new Loc() : loc(s, in.id);
        if (l == null) return placed(in, "SYSTEM_ERROR", "No such location");
        if (create) {
            l.id = ++nextId;
            s.locations.add(l);
        }
        l.name = in.name;
        l.keyword = in.keyword;
        l.description = in.description;
        l.lat = in.lat;
        l.lon = in.lon;
        if (in.ledgerId != null) l.ledgerId = in.ledgerId;
        if (in.s > 0) l.s = in.s;
        s.lastlu = System.currentTimeMillis() / 1000 * 1000;
        return placed(l, "OK", null);
    }

    /** Deletes (marks disabled) or reenables a location. */
    static Object enable(Space s, Account a, long id, boolean on) {
        Loc l = loc(s, id);
        if (l == null) return placed(new Loc(), "SYSTEM_ERROR", "No such location");
        if (!"ADMIN".equals(a.role)) return placed(l, "OPERATION_NOT_ALLOWED", null);
        l.enabled = on;
        s.lastlu = System.currentTimeMillis() / 1000 * 1000;
        return placed(l, "OK", null);
    }

    @SuppressWarnings("unchecked")
    static Object placed(Loc l, String code, String message) {
        Map<String, Object> m = JSON.convertValue(l, Map.class);
        m.put("responseCode", code);
        if (message != null) m.put("responseMessage", message);
        return m;
    }

    static Object schedule(Space s) {
        long now = System.currentTimeMillis();
        return map("schedule", s.schedule.stream().filter(e -> e.outTime == null || e.outTime > now)
                .sorted(Comparator.comparingLong(e -> e.inTime)).map(e -> {
                    Account p = account(e.phone);
                    Loc l = loc(s, e.locId);
                    return map("id", e.id, "reporter", map("id", p.id, "fullname", p.fullname),
                            "location", map("name", l.name, "description", l.description, "lat", l.lat, "lon", l.lon),
                            "inTime", e.inTime, "outTime", e.outTime, "note", e.note);
                }).toList());
    }

    /** Hours and minutes the caller worked today, this week and this month. */
    static Object workStats(Space s, Account a) {
        ZonedDateTime day = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        ZonedDateTime[] from = {day, day.with(DayOfWeek.MONDAY), day.withDayOfMonth(1)};
        String[] titles = {"Today", "This week", "This month"};
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < from.length; i++) {
            long start = from[i].toInstant().toEpochMilli(), ms = 0;
            for (Entry r : s.records)
                if (r.phone.equals(a.phone)) ms += Math.max(0, Math.min(r.outTime == null ? now : r.outTime, now) - Math.max(r.inTime, start));
            list.add(map("title", titles[i], "hours", ms / H, "minutes", ms % H / 60000));
        }
        return map("reportList", list, "responseCode", "0");
    }

    /** Who is in and out: the space's members with a check-in (s, for admins) or those of all the caller's spaces (gs, global admins). */
    static Object inOut(Space s, Account a, boolean global) {
        if (global ? !a.gadm : !a.gadm && !"ADMIN".equals(a.role)) throw new Answer(403, null);
        List<Object> list = new ArrayList<>();
        for (Space sp : data.spaces) {
            if (global ? !a.spaces.contains(sp.id) : sp != s) continue;
            for (Account p : data.accounts) if (p.spaces.contains(sp.id) && last(sp, p.phone) != null) list.add(member(sp, p));
        }
        return map("reportList", list);
    }

    static Map<String, Object> member(Space s, Account p) {
        Entry r = last(s, p.phone);
        Map<String, Object> m = map("id", p.id, "msisdn", p.phone, "fullname", p.fullname,
                "type", r != null && r.outTime == null ? "IN" : "OUT", "noPosition", r == null || r.lat == null);
        if (r == null) return m;
        Loc l = loc(s, r.locId);
        int d = r.lat == null || l.lat == null ? 0 : (int) Math.hypot((r.lat - l.lat) * 111_195,
                (r.lon - l.lon) * 111_195 * Math.cos(Math.toRadians(l.lat)));
        int level = -1;
        for (int v : new int[]{10000, 5000, 3000, 2000, 1000, 500, 200, 100, 50}) if (d <= v) level = v;
        m.putAll(map("time", r.outTime != null ? r.outTime : r.inTime, "inTime", r.inTime, "lat", r.lat, "lon", r.lon,
                "locId", l.id, "locName", l.name, "locDesc", l.description, "locLat", l.lat, "locLon", l.lon,
                "note", r.note, "accuracy", l.s, "distance", d, "dlev", level, "creationType", r.creation, "lastlu", s.lastlu));
        return m;
    }

    /** The current ledger of a location: who has been there today. */
    static Object ledger(Space s, Account a, Map<String, String> q) {
        if (!"currentLedger".equals(q.get("type"))) throw new Answer(400, error(53, "Unknown report type"));
        Loc l = ledgerLoc(s, a, q);
        return map("reportList", rows(s, l, today()), "extraAttributes", map("ledgerId", l.ledgerId));
    }

    /** Mails the ledger of the given days back (into the space's outbox) to the e-mail name mailName at the app's domain. */
    static Object mail(Space s, Account a, Map<String, String> q) {
        String name = q.get("mailName"), to = name + "@app.example";
        if (name == null || name.isBlank() || name.contains("@")) throw new Answer(400, error(67, "Not an e-mail name: " + name));
        Loc l = ledgerLoc(s, a, q);
        int days = Integer.parseInt(q.getOrDefault("days", "0"));
        s.mails.add(map("to", to, "locationId", l.id, "days", days, "rows", rows(s, l, today() - days * 24 * H)));
        return map("code", 0, "message", to);
    }

    /** A location without a ledger of its own is open to admins only. */
    static Loc ledgerLoc(Space s, Account a, Map<String, String> q) {
        Loc l = loc(s, Long.parseLong(q.get("locationId")));
        if (l == null) throw new Answer(400, error(7, "No such location"));
        if (l.ledgerId == null && !"ADMIN".equals(a.role)) throw new Answer(403, null);
        return l;
    }

    static List<Object> rows(Space s, Loc l, long from) {
        long now = System.currentTimeMillis();
        return s.records.stream().filter(r -> r.locId == l.id && (r.outTime == null || r.outTime >= from))
                .sorted(Comparator.comparingLong(r -> r.inTime)).map(r -> {
                    Account p = account(r.phone);
                    return (Object) map("ledgerId", l.ledgerId, "cName", p.company, "cidNumber", p.cid, "idNumber", p.idNumber,
                            "fullname", p.fullname, "inTime", r.inTime, "outTime", r.outTime, "printTime", now);
                }).toList();
    }

    /** The caller's latest note, at the location given or (empty) at any. */
    static Object note(Space s, Account a, String locId) {
        return s.records.stream().filter(r -> r.phone.equals(a.phone) && r.note != null
                        && (locId.isEmpty() || String.valueOf(r.locId).equals(locId)))
                .max(Comparator.comparingLong(r -> r.outTime != null ? r.outTime : r.inTime))
                .map(r -> map("id", r.id, "outNote", r.note)).orElse(map());
    }

    /** Register or update (PUT devices), read (GET devices/uuid) and log out (PUT devices/logout/uuid) a device. */
    @SuppressWarnings("unchecked")
    static Object devices(Account a, String call, HttpExchange ex) throws IOException {
        String uuid = call.substring(call.lastIndexOf('/') + 1);
        if (call.equals("PUT devices")) {
            Map<String, Object> d = JSON.readValue(ex.getRequestBody(), Map.class);
            if (d.get("uuid") == null) throw new Answer(400, error(10, "The device has no uuid"));
            Map<String, Object> old = a.devices.get(d.get("uuid"));
            d.put("id", old != null ? old.get("id") : ++nextId);
            a.devices.put((String) d.get("uuid"), d);
            return d;
        }
        if (call.startsWith("PUT devices/logout/")) {
            Map<String, Object> d = a.devices.remove(uuid);
            return d == null ? 0 : d.get("id");
        }
        if (call.startsWith("GET devices/") && a.devices.containsKey(uuid)) return a.devices.get(uuid);
        throw new Answer(404, error(50, "No such device"));
    }

    static Entry last(Space s, String phone) {
        return s.records.stream().filter(r -> r.phone.equals(phone)).max(Comparator.comparingLong(r -> r.inTime)).orElse(null);
    }

    static Loc loc(Space s, Long id) {
        return s.locations.stream().filter(l -> id != null && l.id == id).findFirst().orElse(null);
    }

    static Account account(String phone) {
        return data.accounts.stream().filter(p -> p.phone.equals(phone)).findFirst().orElseThrow();
    }

    static long today() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static Double num(Object o) {
        return o == null ? null : ((Number) o).doubleValue();
    }

    static Map<String, Object> error(int code, String message) {
        return map("code", code, "message", message);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A JSON object from key, value pairs, leaving out null values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
