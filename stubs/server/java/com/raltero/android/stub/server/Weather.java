/*
 * Stand-in weather model of the stub server (not a real forecast): an analytic atmosphere of
 * trade winds and westerlies with three lows travelling east, giving 10 m wind, pressure,
 * temperature and rain for any place and time. The GFS filter, the GRIB files, the weather
 * stations and the weather forecast all read it.
 */
package com.raltero.android.stub.server;

final class Weather {
    private static final double R = 6.0; // radius of maximum wind of a low, degrees

    private Weather() {
    }

    /** Centres {lat, lon} of the three lows at time t (epoch seconds): 12 degrees a day eastwards. */
    private static double[][] lows(long t) {
        double days = t / 86400.0;
        double[][] c = new double[3][];
        for (int i = 0; i < 3; i++) {
            double lat = (i == 1 ? -52 : 58) + 4 * Math.sin(2 * Math.PI * (days / 5 + i / 3.0));
            double lon = ((days * 12 + i * 120) % 360 + 360) % 360 - 180;
            c[i] = new double[] {lat, lon};
        }
        return c;
    }

    /** {east, north, r} offset in degrees from a low's centre (longitude scaled by cos lat). */
    private static double[] offset(double lat, double lon, double[] c) {
        double dl = ((lon - c[1]) % 360 + 540) % 360 - 180;
        double dx = dl * Math.cos(Math.toRadians(lat));
        double dy = lat - c[0];
        return new double[] {dx, dy, Math.max(1e-6, Math.hypot(dx, dy))};
    }

    /** 10 m wind {u, v} in m/s (u towards east, v towards north). */
    static double[] wind(double lat, double lon, long t) {
        double phi = Math.toRadians(lat);
        double days = t / 86400.0;
        double u = -6 * Math.cos(3 * phi);
        double v = 2 * Math.sin(2 * Math.PI * days / 3 + Math.toRadians(lon) * 2) * Math.cos(phi);
        for (double[] c : lows(t)) {
            double[] o = offset(lat, lon, c);
            double vt = 16 * (o[2] / R) * Math.exp(1 - o[2] / R);
            double turn = c[0] >= 0 ? 1 : -1; // anticlockwise round a northern low
            u += vt * (-turn * o[1] / o[2] - 0.3 * o[0] / o[2]);
            v += vt * (turn * o[0] / o[2] - 0.3 * o[1] / o[2]);
        }
        return new double[] {u, v};
    }

    /** Meteorological direction (degrees the wind comes from) of {u, v}. */
    static double direction(double[] uv) {
        return (Math.toDegrees(Math.atan2(-uv[0], -uv[1])) + 360) % 360;
    }

    static double speed(double[] uv) {
        return Math.hypot(uv[0], uv[1]);
    }

    /** Sea level pressure, hPa. */
    static double pressure(double lat, double lon, long t) {
        double p = 1016 - 4 * Math.cos(Math.toRadians(lat) * 3);
        for (double[] c : lows(t)) {
            double r = offset(lat, lon, c)[2];
            p -= 28 * Math.exp(-(r / R) * (r / R));
        }
        return p;
    }

    /** Rain, mm per hour. */
    static double rain(double lat, double lon, long t) {
        double mm = 0;
        for (double[] c : lows(t)) {
            double r = offset(lat, lon, c)[2];
            mm += 2.5 * Math.exp(-(r / (0.7 * R)) * (r / (0.7 * R)));
        }
        return mm;
    }

    /** Cloud cover 0..1. */
    static double clouds(double lat, double lon, long t) {
        double cover = 0.15;
        for (double[] c : lows(t)) {
            double r = offset(lat, lon, c)[2];
            cover += Math.exp(-(r / (1.6 * R)) * (r / (1.6 * R)));
        }
        return Math.min(1, cover);
    }

    /** Air temperature at 2 m, degrees C: latitude, season and the day's cycle of local solar time. */
    static double temperature(double lat, double lon, long t) {
        double days = t / 86400.0;
        double season = Math.cos(2 * Math.PI * (days % 365.2422 - 196) / 365.2422) * Math.signum(lat);
        double solarHour = ((t / 3600.0 + lon / 15) % 24 + 24) % 24;
        double daily = Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        return 30 - 0.4 * Math.abs(lat) + 8 * season * Math.abs(lat) / 60 + 4 * daily * (1 - 0.6 * clouds(lat, lon, t));
    }

    /**
     * Sunrise and sunset {rise, set} in epoch seconds of the local day that starts at
     * localMidnight in a zone tzHours east of UTC; both at noon in polar night, the whole day in
     * midnight sun.
     */
    static long[] sun(double lat, double lon, long localMidnight, int tzHours) {
        double doy = (localMidnight / 86400.0) % 365.2422 + 1; // day of year, near enough
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + doy) / 365);
        double phi = Math.toRadians(lat);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        double noon = localMidnight + (12 + tzHours - lon / 15) * 3600;
        double h = cosH >= 1 ? 0 : cosH <= -1 ? 12 * 3600 - 60 : Math.toDegrees(Math.acos(cosH)) / 15 * 3600;
        return new long[] {(long) (noon - h), (long) (noon + h)};
    }
}
