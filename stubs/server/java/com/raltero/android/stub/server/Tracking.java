/*
 * Stand-in for the app's tracking, Facebook friends and weather forecast services (not the real
 * ones): AIS targets, weather stations and aids to navigation near a position from the data
 * files, AIS search by name and MMSI, friends near a position, and a forecast computed from the
 * stand-in weather model.
 */
package com.raltero.android.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class Tracking {
    /** How far "near" reaches, nautical miles. */
    static final double RADIUS_NM = 100;
    /** The key MainActivity's friends query hashes with the device id. */
    static final String FRIENDS_KEY = "SEND_FRIENDS_API_KEY";

    private final StubServer server;
    private final Path fbFile;
    /** Facebook users' reported positions and names: id -> {name, lat, lon}. */
    private final Map<String, String[]> fbState;

    Tracking(StubServer server) throws IOException {
        this.server = server;
        fbFile = server.state.resolve("facebook-users.json");
        Map<String, String[]> loaded = Files.exists(fbFile)
                ? StubServer.GSON.fromJson(Files.readString(fbFile), new TypeToken<LinkedHashMap<String, String[]>>() { }.getType())
                : null;
        fbState = loaded != null ? loaded : new LinkedHashMap<>();
    }

    static JsonObject pos(double lat, double lon) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", lat);
        p.addProperty("lon", lon);
        return p;
    }

    /**
     * One AIS target of ais-targets.csv at time t: it sails its course for an hour from its
     * position in the file and back again the next hour.
     */
    static JsonObject target(String[] f, long t) {
        double lat0 = Double.parseDouble(f[7]), lon0 = Double.parseDouble(f[8]);
        double cog = Double.parseDouble(f[9]), sog = Double.parseDouble(f[10]);
        double phase = (t % 7200) / 3600.0;
        double run = sog * (phase <= 1 ? phase : 2 - phase); // nautical miles from the start
        double c = Math.toRadians(cog);
        double lat = lat0 + run * Math.cos(c) / 60;
        double lon = lon0 + run * Math.sin(c) / 60 / Math.cos(Math.toRadians(lat0));
        double course = phase <= 1 ? cog : (cog + 180) % 360;
        JsonObject o = new JsonObject();
        o.addProperty("mmsi", Integer.parseInt(f[0]));
        o.addProperty("name", f[1]);
        o.addProperty("call", f[2]);
        o.addProperty("type", f[3]);
        o.addProperty("dest", f[4]);
        o.addProperty("length", Integer.parseInt(f[5]));
        o.addProperty("width", Integer.parseInt(f[6]));
        o.addProperty("cog", course);
        o.addProperty("sog", sog);
        o.addProperty("heading", (int) Math.round(course) % 360);
        o.add("pos", pos(lat, lon));
        return o;
    }

    /** A weather station of weather-stations.csv with its readings from the weather model now. */
    static JsonObject station(String[] f, long t) {
        double lat = Double.parseDouble(f[3]), lon = Double.parseDouble(f[4]);
        double[] uv = Weather.wind(lat, lon, t);
        double p = Weather.pressure(lat, lon, t);
        double dp = p - Weather.pressure(lat, lon, t - 3 * 3600);
        double kn = Weather.speed(uv) / 0.51444; // the app reads wind speeds in knots
        JsonObject o = new JsonObject();
        o.add("pos", pos(lat, lon));
        o.addProperty("mmsi", f[0]);
        o.addProperty("name", f[1]);
        o.addProperty("aws", String.format(Locale.US, "%.1f", kn));
        o.addProperty("wid", String.valueOf(Math.round(Weather.direction(uv)) % 360));
        o.addProperty("wig", String.format(Locale.US, "%.1f", kn * 1.4));
        o.addProperty("at", String.format(Locale.US, "%.1f", Weather.temperature(lat, lon, t)));
        o.addProperty("ap", String.format(Locale.US, "%.0f", p));
        o.addProperty("apt", dp > 1 ? 2 : dp < -1 ? 1 : 0); // 2 rising, 1 falling, 0 steady
        return o;
    }

    static JsonObject aton(String[] f) {
        JsonObject o = new JsonObject();
        o.addProperty("mmsi", Integer.parseInt(f[0]));
        o.addProperty("name", f[1]);
        o.addProperty("type", f[2]);
        o.addProperty("atonType", f[3]);
        o.addProperty("posStatus", f[4]);
        o.add("pos", pos(Double.parseDouble(f[5]), Double.parseDouble(f[6])));
        return o;
    }

    private static boolean near(JsonObject o, double lat, double lon) {
        JsonObject p = o.getAsJsonObject("pos");
        return StubServer.nm(lat, lon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble()) <= RADIUS_NM;
    }

    /** AISTargetAndWeatherStationList of what lies within RADIUS_NM of lat/lon. */
    JsonObject near(Map<String, String> q, boolean targets, boolean stations, boolean atons) throws IOException {
        double lat = StubServer.num(q, "lat"), lon = StubServer.num(q, "lon");
        long now = System.currentTimeMillis() / 1000;
        JsonArray tl = new JsonArray(), wl = new JsonArray(), al = new JsonArray();
        if (targets) {
            for (String[] f : server.table("ais-targets.csv")) {
                JsonObject o = target(f, now);
                if (near(o, lat, lon)) tl.add(o);
            }
        }
        if (stations) {
            for (String[] f : server.table("weather-stations.csv")) {
                JsonObject o = station(f, now);
                if (near(o, lat, lon)) wl.add(o);
            }
        }
        if (atons) {
            for (String[] f : server.table("atons.csv")) {
                JsonObject o = aton(f);
                if (near(o, lat, lon)) al.add(o);
            }
        }
        JsonObject r = new JsonObject();
        r.add("atonList", al);
        r.add("targetList", tl);
        r.add("weatherStationList", wl);
        return r;
    }

    /** Targets whose name contains ?name= (any case), or whose MMSI is ?mmsi= (anything else there finds nothing). */
    JsonObject search(Map<String, String> q) throws IOException {
        String name = q.get("name");
        String mmsi = q.get("mmsi");
        if (name == null && mmsi == null) throw new IllegalArgumentException("missing name or mmsi");
        long now = System.currentTimeMillis() / 1000;
        JsonArray tl = new JsonArray();
        for (String[] f : server.table("ais-targets.csv")) {
            boolean hit = mmsi != null ? f[0].equals(mmsi.trim())
                    : !name.trim().isEmpty() && f[1].toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT));
            if (hit) tl.add(target(f, now));
        }
        JsonObject r = new JsonObject();
        r.add("atonList", new JsonArray());
        r.add("targetList", tl);
        r.add("weatherStationList", new JsonArray());
        return r;
    }

    /** Facebook users of facebook-users.csv, with names and positions they reported since. */
    private Map<String, String[]> fbUsers() throws IOException {
        Map<String, String[]> users = new LinkedHashMap<>();
        for (String[] f : server.table("facebook-users.csv")) users.put(f[0], f);
        for (Map.Entry<String, String[]> e : fbState.entrySet()) {
            String[] f = users.computeIfAbsent(e.getKey(), id -> new String[] {id, "", "", "", "1", "0", ""});
            String[] s = e.getValue();
            if (s[0] != null) f[1] = s[0];
            if (s[1] != null) {
                f[2] = s[1];
                f[3] = s[2];
            }
        }
        return users;
    }

    private void saveFb() throws IOException {
        Files.writeString(fbFile, StubServer.GSON.toJson(fbState));
    }

    private static boolean hashOk(Map<String, String> q) {
        String hash = q.get("hash"), rndKey = q.get("rndKey");
        return hash != null && rndKey != null && hash.equalsIgnoreCase(StubServer.hex(FRIENDS_KEY + rndKey, "SHA-1"));
    }

    private static boolean friends(String[] a, String b) {
        return a != null && Arrays.asList(a[6].split(",")).contains(b);
    }

    /**
     * FacebookFriends near qLat/qLon: users sharing their position with everyone (sharePos 2) or
     * with friends (1) when they are friends of fbId. The asker's own lat/lon are kept.
     */
    synchronized StubServer.Reply friends(Map<String, String> q) throws IOException {
        if (!hashOk(q)) return StubServer.Reply.error(403, "Bad hash");
        String me = q.get("fbId");
        double qLat = StubServer.num(q, "qLat"), qLon = StubServer.num(q, "qLon");
        String lat = q.get("lat"), lon = q.get("lon");
        if (lat != null && !lat.isEmpty() && lon != null && !lon.isEmpty()) {
            String[] s = fbState.computeIfAbsent(me, id -> new String[3]);
            s[1] = String.valueOf(Double.parseDouble(lat));
            s[2] = String.valueOf(Double.parseDouble(lon));
            saveFb();
        }
        Map<String, String[]> users = fbUsers();
        JsonArray list = new JsonArray();
        for (String[] f : users.values()) {
            if (f[0].equals(me) || f[2].isEmpty()) continue;
            boolean friend = friends(f, me) || friends(users.get(me), f[0]);
            int share = Integer.parseInt(f[4]);
            double la = Double.parseDouble(f[2]), lo = Double.parseDouble(f[3]);
            if ((share == 2 || (share == 1 && friend)) && StubServer.nm(qLat, qLon, la, lo) <= RADIUS_NM) {
                JsonObject o = new JsonObject();
                o.addProperty("friend", friend);
                o.addProperty("id", f[0]);
                o.addProperty("lost", f[5].equals("1"));
                o.addProperty("name", f[1]);
                o.add("pos", pos(la, lo));
                o.addProperty("sharePos", share);
                list.add(o);
            }
        }
        JsonObject r = new JsonObject();
        r.add("friendList", list);
        return StubServer.Reply.json(r);
    }

    /** FacebookUserResult of fbId; with update, renames it from oldName to name first. */
    synchronized StubServer.Reply fbUser(Map<String, String> q, boolean update) throws IOException {
        if (!hashOk(q)) return StubServer.Reply.error(403, "Bad hash");
        String id = q.get("fbId");
        String[] f = fbUsers().get(id);
        if (update) {
            String name = q.get("name");
            if (name == null || name.isEmpty()) throw new IllegalArgumentException("missing name");
            if (f != null && !f[1].isEmpty() && !f[1].equals(q.get("oldName"))) {
                return StubServer.Reply.error(409, "oldName does not match");
            }
            fbState.computeIfAbsent(id, x -> new String[3])[0] = name;
            saveFb();
            f = fbUsers().get(id);
        }
        if (f == null) return StubServer.Reply.error(404, "Unknown Facebook user");
        JsonObject r = new JsonObject();
        r.addProperty("name", f[1]);
        return StubServer.Reply.json(r);
    }

    private static int symbol(double rainMm, double clouds) {
        return rainMm > 0.3 ? 4 : clouds > 0.7 ? 3 : clouds > 0.4 ? 2 : 1;
    }

    private static final String[] WW = {"", "Clear", "Partly cloudy", "Cloudy", "Rain"};
    private static final String[] ROSE = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /**
     * The forecast WeatherForecastFragment parses: INFO (nearest station), OBS (wind now) and MOS,
     * one entry per 12 hours from today's local midnight for 5 days, each with 12 hourly values.
     */
    JsonObject forecast(Map<String, String> q) throws IOException {
        double lat = StubServer.num(q, "lat"), lon = StubServer.num(q, "lon");
        long now = System.currentTimeMillis() / 1000;
        int tz = (int) Math.round(lon / 15);
        String zone = String.format(Locale.US, "GMT%+03d:00", tz);
        SimpleDateFormat seconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        seconds.setTimeZone(TimeZone.getTimeZone(zone));
        minutes.setTimeZone(TimeZone.getTimeZone(zone));

        String name = String.format(Locale.US, "%.2f%s %.2f%s", Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(lon), lon >= 0 ? "E" : "W");
        String city = name;
        double best = RADIUS_NM;
        for (String[] f : server.table("weather-stations.csv")) {
            double d = StubServer.nm(lat, lon, Double.parseDouble(f[3]), Double.parseDouble(f[4]));
            if (d <= best) {
                best = d;
                name = f[1];
                city = f[2];
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("cityname", city);
        info.addProperty("stationname", name);
        // An offset such as "+1": the app prefixes it with "GMT" (and "UTC" in the day header).
        info.addProperty("timezone", String.format(Locale.US, "%+d", tz));
        JsonObject obs = new JsonObject();
        obs.addProperty("ddrose", ROSE[(int) Math.round(Weather.direction(Weather.wind(lat, lon, now)) / 22.5) % 16]);
        JsonArray obsList = new JsonArray();
        obsList.add(obs);

        long midnight = Math.floorDiv(now + tz * 3600L, 86400) * 86400 - tz * 3600L;
        JsonArray mos = new JsonArray();
        for (int k = 0; k < 10; k++) {
            long t0 = midnight + k * 43200L;
            long day = midnight + (k / 2) * 86400L;
            double tx = -99, tn = 99;
            for (int h = 0; h < 24; h++) {
                double tt = Weather.temperature(lat, lon, day + h * 3600L);
                tx = Math.max(tx, tt);
                tn = Math.min(tn, tt);
            }
            String[] tt = new String[12], dd = new String[12], ff = new String[12], ww = new String[12];
            double su = 0, sv = 0, sf = 0, rr = 0, cl = 0;
            for (int h = 0; h < 12; h++) {
                long t = t0 + h * 3600L;
                double[] uv = Weather.wind(lat, lon, t);
                double rain = Weather.rain(lat, lon, t), clouds = Weather.clouds(lat, lon, t);
                tt[h] = String.format(Locale.US, "%.1f", Weather.temperature(lat, lon, t));
                dd[h] = String.valueOf(Math.round(Weather.direction(uv)) % 360);
                ff[h] = String.valueOf(Math.round(Weather.speed(uv) * 3.6));
                ww[h] = String.valueOf(symbol(rain, clouds));
                su += uv[0];
                sv += uv[1];
                sf += Weather.speed(uv);
                rr += rain;
                cl += clouds / 12;
            }
            int sym = symbol(rr / 12, cl);
            long[] sun = Weather.sun(lat, lon, day, tz);
            JsonObject o = new JsonObject();
            o.addProperty("timezone", zone);
            o.addProperty("time", seconds.format(new Date(t0 * 1000)));
            o.addProperty("sunrise", minutes.format(new Date(sun[0] * 1000)));
            o.addProperty("sunset", minutes.format(new Date(sun[1] * 1000)));
            o.addProperty("tx", String.valueOf(Math.round(tx)));
            o.addProperty("tn", String.valueOf(Math.round(tn)));
            o.addProperty("dd12", String.valueOf(Math.round(Weather.direction(new double[] {su, sv})) % 360));
            o.addProperty("ff12kmh", String.valueOf(Math.round(sf / 12 * 3.6)));
            o.addProperty("ww12", WW[sym]);
            o.addProperty("ww12symbol", String.valueOf(sym));
            o.addProperty("rr12", String.format(Locale.US, "%.1f", rr));
            o.addProperty("prr12", (int) Math.round(100 * (1 - Math.exp(-rr))));
            o.addProperty("tt", String.join(";", tt));
            o.addProperty("dd", String.join(";", dd));
            o.addProperty("ffkmh", String.join(";", ff));
            o.addProperty("wwsymbol", String.join(";", ww));
            mos.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("INFO", info);
        r.add("OBS", obsList);
        r.add("MOS", mos);
        return r;
    }
}
