// Stand-in for the GRIB part of the native chart engine chartengine2jni (not the real engine).
// Reads GRIB 1 and GRIB 2 files with the served decoder edu.ucar:grib and interpolates the
// 10 m wind (UGRD/VGRD) and the ocean current (UOGRD/VOGRD) in space and time.
package com.raltero.android.stub.chartengine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.nc2.grib.grib1.Grib1Gds;
import ucar.nc2.grib.grib1.Grib1Record;
import ucar.nc2.grib.grib1.Grib1RecordScanner;
import ucar.nc2.grib.grib1.Grib1SectionProductDefinition;
import ucar.nc2.grib.grib2.Grib2Gds;
import ucar.nc2.grib.grib2.Grib2Pds;
import ucar.nc2.grib.grib2.Grib2Record;
import ucar.nc2.grib.grib2.Grib2RecordScanner;
import ucar.unidata.io.RandomAccessFile;

/**
 * Decodes a GRIB file once per path and modification time, and keeps up to four decoded files in
 * an access-ordered cache that open fills. scan tries GRIB 2 before GRIB 1. It keeps, as Field
 * entries, only the regular lat/lon grids of those wind and current components, and takes the
 * first record found for each time, kind and component. Grid values are read from the file only
 * when a field is first needed, and the eight most recently used fields stay cached. For each
 * component, uv finds the nearest fields at or before t and at or after t. It interpolates each
 * field bilinearly in space, wrapping in longitude on global grids, then linearly in time. It
 * gives null when t lies outside the stored times or a value is NaN.
 */
final class GribData {
    /** One U or V field of a regular lat/lon grid at one valid time. */
    private static final class Field {
        long time;
        boolean current;
        boolean v;
        Object record;
        double la1, lo1, latStep, lonStep;
        int nx, ny;
        boolean global;
    }

    private static final Map<String, GribData> FILES = new LinkedHashMap<String, GribData>(8, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, GribData> e) { return size() > 4; }
    };

    final String path;
    final long modified;
    int edition;
    boolean hasWind, hasCurrent;
    long start = Long.MAX_VALUE, end = Long.MIN_VALUE;
    private final List<Field> fields = new ArrayList<>();
    private final Map<Field, float[]> data = new LinkedHashMap<Field, float[]>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Field, float[]> e) { return size() > 8; }
    };

    private GribData(String path) {
        this.path = path;
        this.modified = new File(path).lastModified();
    }

    /** The decoded file (cached by path), or null when it cannot be read or holds no GRIB. */
    static synchronized GribData open(String path) {
        if (path == null || path.isEmpty() || !new File(path).isFile()) return null;
        GribData g = FILES.get(path);
        if (g != null && g.modified == new File(path).lastModified()) return g;
        g = new GribData(path);
        try {
            if (!g.scan()) return null;
        } catch (Exception | LinkageError e) {
            return null;
        }
        FILES.put(path, g);
        return g;
    }

    private boolean scan() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            if (Grib2RecordScanner.isValidFile(raf)) {
                edition = 2;
                Grib2RecordScanner s = new Grib2RecordScanner(raf);
                while (s.hasNext()) add2(s.next());
            } else if (Grib1RecordScanner.isValidFile(raf)) {
                edition = 1;
                Grib1RecordScanner s = new Grib1RecordScanner(raf);
                while (s.hasNext()) add1(s.next());
            } else {
                return false;
            }
        }
        for (Field f : fields) {
            if (f.current) hasCurrent = true; else hasWind = true;
            start = Math.min(start, f.time);
            end = Math.max(end, f.time);
        }
        if (fields.isEmpty()) start = end = 0;
        return true;
    }

    private void add2(Grib2Record r) {
        Grib2Pds pds = r.getPDS();
        int d = r.getDiscipline(), c = pds.getParameterCategory(), n = pds.getParameterNumber();
        boolean wind = d == 0 && c == 2 && (n == 2 || n == 3)
                && pds.getLevelType1() == 103 && Math.abs(pds.getLevelValue1() - 10) < 0.5;
        boolean current = d == 10 && c == 1 && (n == 2 || n == 3);
        Grib2Gds gds = r.getGDSsection().getGDS();
        if (!(wind || current) || !(gds instanceof Grib2Gds.LatLon)) return;
        Grib2Gds.LatLon ll = (Grib2Gds.LatLon) gds;
        long time = r.getReferenceDate().getMillis() / 1000 + pds.getForecastTime() * unitSeconds(pds.getTimeUnit(), 2);
        add(r, time, current, n == 3, ll.la1, ll.lo1, ll.la2, ll.lo2, ll.getNx(), ll.getNy(), ll.getScanMode());
    }

    private void add1(Grib1Record r) {
        Grib1SectionProductDefinition pds = r.getPDSsection();
        int p = pds.getParameterNumber();
        boolean wind = (p == 33 || p == 34) && pds.getLevelType() == 105 && pds.getLevelValue1() == 10;
        boolean current = p == 49 || p == 50;
        Grib1Gds gds = r.getGDSsection().getGDS();
        if (!(wind || current) || !(gds instanceof Grib1Gds.LatLon)) return;
        Grib1Gds.LatLon ll = (Grib1Gds.LatLon) gds;
        int tri = pds.getTimeRangeIndicator();
        int steps = tri == 1 ? 0 : (tri >= 2 && tri <= 5) ? pds.getTimeValue2() : pds.getTimeValue1();
        long time = pds.getReferenceDate().getMillis() / 1000 + steps * unitSeconds(pds.getTimeUnit(), 1);
        add(r, time, current, p == 34 || p == 50, ll.la1, ll.lo1, ll.la2, ll.lo2, ll.getNx(), ll.getNy(), ll.getScanMode());
    }

    private void add(Object r, long time, boolean current, boolean v, double la1, double lo1, double la2, double lo2, int nx, int ny, int scan) {
        for (Field f : fields) {
            if (f.time == time && f.current == current && f.v == v) return; // first level wins
        }
        Field f = new Field();
        f.record = r;
        f.time = time;
        f.current = current;
        f.v = v;
        f.nx = nx;
        f.ny = ny;
        f.la1 = la1;
        f.lo1 = lo1;
        f.latStep = ny > 1 ? (la2 - la1) / (ny - 1) : 0;
        double span = (scan & 0x80) != 0 ? lo1 - lo2 : lo2 - lo1;
        span = ((span % 360) + 360) % 360;
        f.lonStep = (nx > 1 ? span / (nx - 1) : 0) * ((scan & 0x80) != 0 ? -1 : 1);
        f.global = nx > 1 && Math.abs(f.lonStep) * nx >= 359.9;
        fields.add(f);
    }

    private static long unitSeconds(int unit, int edition) {
        switch (unit) {
            case 0: return 60;
            case 1: return 3600;
            case 2: return 86400;
            case 10: return 3 * 3600;
            case 11: return 6 * 3600;
            case 12: return 12 * 3600;
            case 13: return edition == 2 ? 1 : 900;
            case 14: return 1800;
            case 254: return 1;
            default: return 3600;
        }
    }

    private float[] values(Field f) throws IOException {
        float[] d = data.get(f);
        if (d == null) {
            try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
                raf.order(RandomAccessFile.BIG_ENDIAN);
                d = f.record instanceof Grib2Record ? ((Grib2Record) f.record).readData(raf) : ((Grib1Record) f.record).readData(raf);
            }
            data.put(f, d);
        }
        return d;
    }

    /** Bilinear value of one field at lat/lon; NaN outside the grid or where the field is missing. */
    private double at(Field f, double lat, double lon) throws IOException {
        double j = f.latStep == 0 ? (Math.abs(lat - f.la1) < 1e-6 ? 0 : -1) : (lat - f.la1) / f.latStep;
        double di = lon - f.lo1;
        if (f.lonStep < 0) di = -di;
        di = ((di % 360) + 360) % 360;
        double i = f.lonStep == 0 ? (di < 1e-6 ? 0 : -1) : di / Math.abs(f.lonStep);
        if (j < 0 || j > f.ny - 1 || i < 0 || (i > f.nx - 1 && !f.global)) return Double.NaN;
        float[] d = values(f);
        int i0 = (int) Math.floor(i), j0 = (int) Math.floor(j);
        int i1 = i0 + 1 < f.nx ? i0 + 1 : (f.global ? 0 : i0), j1 = Math.min(j0 + 1, f.ny - 1);
        double wi = i - i0, wj = j - j0;
        double a = d[j0 * f.nx + i0], b = d[j0 * f.nx + i1], c = d[j1 * f.nx + i0], e = d[j1 * f.nx + i1];
        return (a * (1 - wi) + b * wi) * (1 - wj) + (c * (1 - wi) + e * wi) * wj;
    }

    /** {u, v} in m/s of the wind (or current) at epoch second t, interpolated; null where there is none. */
    synchronized double[] uv(boolean current, long t, double lat, double lon) {
        try {
            double[] r = new double[2];
            for (int comp = 0; comp < 2; comp++) {
                Field before = null, after = null;
                for (Field f : fields) {
                    if (f.current != current || f.v != (comp == 1)) continue;
                    if (f.time <= t && (before == null || f.time > before.time)) before = f;
                    if (f.time >= t && (after == null || f.time < after.time)) after = f;
                }
                if (before == null || after == null) return null;
                double a = at(before, lat, lon), b = after == before ? a : at(after, lat, lon);
                double w = after == before ? 0 : (double) (t - before.time) / (after.time - before.time);
                r[comp] = a * (1 - w) + b * w;
                if (Double.isNaN(r[comp])) return null;
            }
            return r;
        } catch (IOException e) {
            return null;
        }
    }
}
