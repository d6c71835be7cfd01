// Stand-in for the data side of the native chart engine chartengine2jni (not the real engine):
// the stand-in's own plain text chart format (see stubs/README.md), chart zips, tide stations
// with harmonic constituents, and polar tables.
package com.raltero.android.stub.chartengine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class EngineData {
    private EngineData() {}

    /** One named object of a stand-in chart. attrs holds {acronym, value} pairs. */
    static final class ChartObj {
        String cell, name, cls;
        Date issue;
        int index;
        double lat, lon;
        final List<String[]> attrs = new ArrayList<>();
    }

    /** Loaded charts: objects plus the class table {code, description} and attribute labels. */
    static final class Charts {
        final List<ChartObj> objects = new ArrayList<>();
        final Map<String, String[]> classes = new HashMap<>();
        final Map<String, String> attrNames = new HashMap<>();

        int code(ChartObj o) {
            String[] c = classes.get(o.cls);
            return c == null ? 0 : Integer.parseInt(c[0]);
        }

        String classDesc(ChartObj o) {
            String[] c = classes.get(o.cls);
            return c == null ? o.cls : c[1];
        }

        String attrDesc(String acr) {
            String d = attrNames.get(acr);
            return d == null ? acr : d;
        }
    }

    /** Reads every *.txt file under basePath/charts/<id>/ for the given ids. */
    static Charts loadCharts(String basePath, String[] ids) {
        Charts charts = new Charts();
        if (basePath == null) return charts;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String id : ids) {
            File[] files = new File(new File(basePath, "charts"), id).listFiles();
            if (files == null) continue;
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (!f.isFile() || !f.getName().endsWith(".txt")) continue;
                String cell = id;
                Date issue = null;
                int index = 0;
                try {
                    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                        String[] t = line.split("\t");
                        if (line.startsWith("#") || t.length < 2) continue;
                        try {
                            if (t[0].equals("CHART")) {
                                cell = t[1];
                                issue = t.length > 2 ? df.parse(t[2]) : null;
                            } else if (t[0].equals("CLASS") && t.length >= 4) {
                                Integer.parseInt(t[2]);
                                charts.classes.put(t[1], new String[] {t[2], t[3]});
                            } else if (t[0].equals("ATTR") && t.length >= 3) {
                                charts.attrNames.put(t[1], t[2]);
                            } else if (t[0].equals("OBJ") && t.length >= 5) {
                                ChartObj o = new ChartObj();
                                o.cell = cell;
                                o.issue = issue;
                                o.index = index++;
                                o.name = t[1];
                                o.cls = t[2];
                                o.lat = Double.parseDouble(t[3]);
                                o.lon = Double.parseDouble(t[4]);
                                if (t.length > 5) {
                                    for (String a : t[5].split(";")) {
                                        int eq = a.indexOf('=');
                                        if (eq > 0) o.attrs.add(new String[] {a.substring(0, eq).trim(), a.substring(eq + 1).trim()});
                                    }
                                }
                                charts.objects.add(o);
                            }
                        } catch (java.text.ParseException | RuntimeException e) {
                            // a malformed line is skipped, as the engine skips bad records
                        }
                    }
                } catch (IOException e) {
                    // an unreadable file adds nothing
                }
            }
        }
        return charts;
    }

    /** Unzips a chart zip into basePath/charts/<first 4 characters of its name>/: 0, or negative for a bad zip. */
    static int unpack(String basePath, String zipPath) {
        File zip = zipPath == null ? null : new File(zipPath);
        if (basePath == null || zip == null || !zip.isFile() || zip.getName().length() < 4) return -1;
        File dir = new File(new File(basePath, "charts"), zip.getName().substring(0, 4));
        int entries = 0;
        byte[] buf = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; entries++) {
                File out = new File(dir, e.getName());
                if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return -3;
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            return -2;
        }
        return entries > 0 ? 0 : -2;
    }

    // ---- tide stations ----

    /** Constituent speeds in degrees per hour. */
    private static final Map<String, Double> SPEEDS = new HashMap<>();
    static {
        String[] s = {"M2", "28.9841042", "S2", "30.0", "N2", "28.4397295", "K2", "30.0821373", "K1", "15.0410686",
                "O1", "13.9430356", "P1", "14.9589314", "Q1", "13.3986609", "M4", "57.9682084", "MS4", "58.9841042"};
        for (int i = 0; i < s.length; i += 2) SPEEDS.put(s[i], Double.valueOf(s[i + 1]));
    }
    /** Phases are given for this epoch (2000-01-01T00:00Z), without nodal corrections. */
    private static final long TIDE_EPOCH = 946684800L;

    static final class Tide {
        String name;
        double lat, lon, z0;
        final List<double[]> constituents = new ArrayList<>(); // {speed deg/h, amplitude m, phase deg}

        /** Height in metres above chart datum at epoch second t. */
        double height(double t) {
            double h = z0, hours = (t - TIDE_EPOCH) / 3600.0;
            for (double[] c : constituents) h += c[1] * Math.cos(Math.toRadians(c[0] * hours - c[2]));
            return h;
        }
    }

    private static List<Tide> tides;

    /** Stations of tide_stations.txt: name, lat, lon, Z0, then constituent name, amplitude, phase. */
    static synchronized List<Tide> tides() {
        if (tides != null) return tides;
        List<Tide> list = new ArrayList<>();
        try (InputStream in = EngineData.class.getResourceAsStream("tide_stations.txt")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                String[] t = line.split("\t");
                if (line.startsWith("#") || t.length < 4) continue;
                Tide tide = new Tide();
                tide.name = t[0];
                tide.lat = Double.parseDouble(t[1]);
                tide.lon = Double.parseDouble(t[2]);
                tide.z0 = Double.parseDouble(t[3]);
                for (int i = 4; i + 2 < t.length; i += 3) {
                    Double speed = SPEEDS.get(t[i]);
                    if (speed != null) tide.constituents.add(new double[] {speed, Double.parseDouble(t[i + 1]), Double.parseDouble(t[i + 2])});
                }
                list.add(tide);
            }
        } catch (IOException | RuntimeException e) {
            // no station file: no stations
        }
        tides = Collections.unmodifiableList(list);
        return tides;
    }

    // ---- polar tables ----

    /** Boat speeds (kn) by true wind angle (rows) and true wind speed (columns). */
    static final class Polar {
        double[] tws, twa;
        double[][] speed;

        /** Bilinear boat speed at a true wind angle (folded to 0..180) and speed, clamped to the table. */
        double at(double angle, double windKn) {
            angle = Math.abs(((angle % 360) + 540) % 360 - 180);
            double[] a = pos(twa, angle), w = pos(tws, windKn);
            int i = (int) a[0], j = (int) w[0];
            int i1 = Math.min(i + 1, twa.length - 1), j1 = Math.min(j + 1, tws.length - 1);
            double s0 = speed[i][j] * (1 - w[1]) + speed[i][j1] * w[1];
            double s1 = speed[i1][j] * (1 - w[1]) + speed[i1][j1] * w[1];
            return s0 * (1 - a[1]) + s1 * a[1];
        }

        private static double[] pos(double[] axis, double v) {
            if (v <= axis[0]) return new double[] {0, 0};
            for (int k = 0; k < axis.length - 1; k++) {
                if (v <= axis[k + 1]) return new double[] {k, (v - axis[k]) / (axis[k + 1] - axis[k])};
            }
            return new double[] {axis.length - 1, 0};
        }
    }

    /**
     * Parses a polar table in text: first row true wind speeds (after an optional corner label),
     * first column true wind angles, boat speeds in knots; separators tab, ';', ',' or spaces.
     * Returns null when the file is no such table.
     */
    static Polar readPolar(String path) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                rows.add(line.split("[\\s;,]+"));
            }
            if (rows.size() < 2) return null;
            String[] head = rows.get(0);
            int skip = !isNumber(head[0]) || head.length == rows.get(1).length ? 1 : 0;
            Polar p = new Polar();
            p.tws = new double[head.length - skip];
            for (int j = 0; j < p.tws.length; j++) p.tws[j] = Double.parseDouble(head[j + skip]);
            p.twa = new double[rows.size() - 1];
            p.speed = new double[p.twa.length][p.tws.length];
            for (int i = 0; i < p.twa.length; i++) {
                String[] row = rows.get(i + 1);
                if (row.length < 2 || row.length > p.tws.length + 1) return null;
                p.twa[i] = Double.parseDouble(row[0]);
                for (int j = 0; j < row.length - 1; j++) p.speed[i][j] = Double.parseDouble(row[j + 1]);
                if (p.twa[i] < 0 || p.twa[i] > 180 || (i > 0 && p.twa[i] <= p.twa[i - 1])) return null;
            }
            if (p.tws.length == 0) return null;
            for (int j = 0; j < p.tws.length; j++) {
                if (p.tws[j] < 0 || (j > 0 && p.tws[j] <= p.tws[j - 1])) return null;
            }
            return p;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
