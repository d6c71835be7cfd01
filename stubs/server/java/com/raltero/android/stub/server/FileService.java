/*
 * Stand-in for the app's file downloads and NOAA NOMADS's GFS 0.25 degree filter (not the real
 * ones): chart product zips built from data/charts/<chart id>/, GRIB files of gribs.csv (Basic
 * auth where marked) and the filter's GRIB2 10 m wind, all encoded from the stand-in weather model.
 */
package com.raltero.android.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class FileService {
    private static final Pattern GFS_FILE = Pattern.compile("gfs\\.t(\\d\\d)z\\.pgrb2\\.0p25\\.f(\\d{3})");
    private static final Pattern GFS_DIR = Pattern.compile("/gfs\\.(\\d{8})/(\\d\\d)/atmos");

    private final StubServer server;

    FileService(StubServer server) {
        this.server = server;
    }

    /**
     * The zip of a chart product of products.json: its URL ends with charts/<name>; the files of
     * data/charts/<first 4 characters of name>/ go in. Products that are not FREE are refused.
     */
    StubServer.Reply chart(String name) throws IOException {
        JsonObject catalogue = JsonParser.parseString(Files.readString(server.data.resolve("products.json"))).getAsJsonObject();
        JsonObject product = null;
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            String url = StubServer.str(e.getAsJsonObject(), "url");
            if (url != null && url.endsWith("charts/" + name)) product = e.getAsJsonObject();
        }
        if (product == null || name.length() <= 4) return StubServer.Reply.error(404, "No chart " + name);
        if (!product.getAsJsonArray("tags").toString().contains("\"FREE\"")) {
            return StubServer.Reply.error(403, "Chart " + name + " is not licensed to this account");
        }
        Path dir = server.data.resolve("charts").resolve(name.substring(0, 4));
        if (!Files.isDirectory(dir)) return StubServer.Reply.error(404, "No chart " + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return StubServer.Reply.bytes(bytes.toByteArray());
    }

    /** Start of the latest 6-hourly model run at or before t (epoch seconds). */
    static long latestCycle(long t) {
        return Math.floorDiv(t, 21600) * 21600;
    }

    /**
     * A GRIB file of gribs.csv (file;top;bottom;left;right;step;hours;interval;auth): 10 m wind of
     * the latest run every interval hours. Files marked auth need Basic credentials of grib-users.txt.
     */
    StubServer.Reply grib(String name, String authorization) throws IOException {
        for (String[] f : server.table("gribs.csv")) {
            if (!f[0].equals(name)) continue;
            if (f[8].equals("1")) {
                String given = authorization != null && authorization.startsWith("Basic ")
                        ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8) : null;
                List<String> users = server.table("grib-users.txt").stream().map(r -> r[0]).collect(Collectors.toList());
                if (given == null || !users.contains(given)) return StubServer.Reply.error(401, "Authorization required");
            }
            Grib2.Box box = Grib2.Box.covering(Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                    Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]));
            long ref = latestCycle(System.currentTimeMillis() / 1000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int h = 0; h <= Integer.parseInt(f[6]); h += Integer.parseInt(f[7])) {
                out.writeBytes(Grib2.wind(box, ref, h, true, true));
            }
            return StubServer.Reply.bytes(out.toByteArray());
        }
        return StubServer.Reply.error(404, "No GRIB file " + name);
    }

    /**
     * filter_gfs_0p25.pl: file=gfs.tCCz.pgrb2.0p25.fHHH, dir=/gfs.YYYYMMDD/CC/atmos,
     * lev_10_m_above_ground, var_UGRD, var_VGRD and subregion with leftlon, rightlon, toplat,
     * bottomlat. Runs not started yet, older than 10 days or past 384 hours are not present (404).
     */
    StubServer.Reply gfsFilter(Map<String, String> q) {
        Matcher file = GFS_FILE.matcher(q.getOrDefault("file", ""));
        Matcher dir = GFS_DIR.matcher(q.getOrDefault("dir", ""));
        if (!file.matches() || !dir.matches() || !file.group(1).equals(dir.group(2))) {
            return StubServer.Reply.error(400, "Bad file or dir");
        }
        long ref = LocalDateTime.parse(dir.group(1) + dir.group(2), DateTimeFormatter.ofPattern("yyyyMMddHH"))
                .toEpochSecond(ZoneOffset.UTC);
        int hour = Integer.parseInt(file.group(2));
        long now = System.currentTimeMillis() / 1000;
        if (ref % 21600 != 0 || ref > now || ref < now - 10 * 86400 || hour > 384) {
            return StubServer.Reply.error(404, "data file is not present: " + file.group() + " " + dir.group());
        }
        boolean u = "on".equals(q.get("var_UGRD")), v = "on".equals(q.get("var_VGRD"));
        if (!"on".equals(q.get("lev_10_m_above_ground")) || !(u || v)) {
            return StubServer.Reply.error(400, "No level 10 m above ground and variable UGRD or VGRD selected");
        }
        Grib2.Box box = q.containsKey("subregion")
                ? Grib2.Box.covering(StubServer.num(q, "toplat"), StubServer.num(q, "bottomlat"),
                        StubServer.num(q, "leftlon"), StubServer.num(q, "rightlon"), 0.25)
                : Grib2.Box.covering(90, -90, 0, 359.75, 0.25);
        return StubServer.Reply.bytes(Grib2.wind(box, ref, hour, u, v));
    }
}
