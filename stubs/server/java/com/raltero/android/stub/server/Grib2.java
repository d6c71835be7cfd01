/*
 * GRIB2 encoder of the stub server (a stand-in writer, not NCEP's): one message per field on a
 * regular lat/lon grid (template 3.0, scanning west to east and north to south), product template
 * 4.0 at 10 m above ground, simple packing (template 5.0) with one decimal digit.
 */
package com.raltero.android.stub.server;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

final class Grib2 {
    static final int UGRD = 2;
    static final int VGRD = 3;

    private Grib2() {
    }

    /** The box of grid points: top row latitude, left column longitude, step, columns, rows. */
    static final class Box {
        final double top, left, step;
        final int ni, nj;

        Box(double top, double left, double step, int ni, int nj) {
            this.top = top;
            this.left = left;
            this.step = step;
            this.ni = ni;
            this.nj = nj;
        }

        /** The smallest box of grid points (multiples of step) covering the given bounds. */
        static Box covering(double top, double bottom, double left, double right, double step) {
            top = Math.min(90, Math.ceil(Math.min(90, top) / step - 1e-9) * step);
            bottom = Math.max(-90, Math.floor(Math.max(-90, bottom) / step + 1e-9) * step);
            if (right < left) right += 360;
            left = Math.floor(left / step + 1e-9) * step;
            right = Math.min(left + 360 - step, Math.ceil(right / step - 1e-9) * step);
            if (top < bottom) throw new IllegalArgumentException("toplat below bottomlat");
            return new Box(top, left, step, (int) Math.round((right - left) / step) + 1, (int) Math.round((top - bottom) / step) + 1);
        }
    }

    /** The 10 m wind messages asked for (UGRD then VGRD) of the stand-in weather model. */
    static byte[] wind(Box box, long refTime, int forecastHour, boolean withU, boolean withV) {
        long valid = refTime + forecastHour * 3600L;
        float[] u = new float[box.ni * box.nj];
        float[] v = new float[u.length];
        for (int j = 0; j < box.nj; j++) {
            for (int i = 0; i < box.ni; i++) {
                double[] uv = Weather.wind(box.top - j * box.step, box.left + i * box.step, valid);
                u[j * box.ni + i] = (float) uv[0];
                v[j * box.ni + i] = (float) uv[1];
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (withU) out.writeBytes(message(UGRD, box, refTime, forecastHour, u));
        if (withV) out.writeBytes(message(VGRD, box, refTime, forecastHour, v));
        return out.toByteArray();
    }

    /** One message of meteorological discipline 0, category 2 (momentum), the given parameter number. */
    static byte[] message(int parameter, Box box, long refTime, int forecastHour, float[] values) {
        Bytes s = new Bytes();
        // Section 1: identification (NCEP, master tables 2, start of forecast, operational forecast)
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(refTime * 1000);
        s.u4(21).u1(1).u2(7).u2(0).u1(2).u1(1).u1(1).u2(c.get(Calendar.YEAR)).u1(c.get(Calendar.MONTH) + 1)
                .u1(c.get(Calendar.DAY_OF_MONTH)).u1(c.get(Calendar.HOUR_OF_DAY)).u1(c.get(Calendar.MINUTE))
                .u1(c.get(Calendar.SECOND)).u1(0).u1(1);
        // Section 3: grid definition, template 3.0, shape of the earth 6 (sphere of 6371229 m)
        long lon1 = micro(((box.left % 360) + 360) % 360);
        long lon2 = micro((((box.left + (box.ni - 1) * box.step) % 360) + 360) % 360);
        s.u4(72).u1(3).u1(0).u4(box.ni * (long) box.nj).u1(0).u1(0).u2(0)
                .u1(6).u1(0).u4(0).u1(0).u4(0).u1(0).u4(0)
                .u4(box.ni).u4(box.nj).u4(0).u4(0xFFFFFFFFL)
                .s4(micro(box.top)).s4(lon1).u1(48)
                .s4(micro(box.top - (box.nj - 1) * box.step)).s4(lon2)
                .u4(micro(box.step)).u4(micro(box.step)).u1(0);
        // Section 4: product definition, template 4.0, forecast hours, 10 m above ground
        s.u4(34).u1(4).u2(0).u2(0)
                .u1(2).u1(parameter).u1(2).u1(0).u1(96).u2(0).u1(0).u1(1).u4(forecastHour)
                .u1(103).u1(0).u4(10).u1(255).u1(0).u4(0);
        // Section 5: simple packing of round(value * 10) - R
        int d = 1;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (float f : values) {
            min = Math.min(min, f * 10.0);
            max = Math.max(max, f * 10.0);
        }
        float ref = (float) Math.floor(min);
        long range = Math.round(max - ref);
        int bits = range == 0 ? 0 : 64 - Long.numberOfLeadingZeros(range);
        s.u4(21).u1(5).u4(values.length).u2(0).u4(Float.floatToIntBits(ref) & 0xFFFFFFFFL).s2(0).s2(d).u1(bits).u1(0);
        // Section 6: no bit map
        s.u4(6).u1(6).u1(255);
        // Section 7: data
        byte[] packed = new byte[(int) ((values.length * (long) bits + 7) / 8)];
        long bit = 0;
        for (float f : values) {
            long x = Math.max(0, Math.min(range, Math.round(f * 10.0 - ref)));
            for (int b = bits - 1; b >= 0; b--, bit++) {
                if (((x >> b) & 1) != 0) packed[(int) (bit >> 3)] |= (byte) (0x80 >> (bit & 7));
            }
        }
        s.u4(5 + packed.length).u1(7).raw(packed);
        // Section 0 (indicator) before, section 8 after
        Bytes m = new Bytes();
        m.raw("GRIB".getBytes()).u2(0).u1(0).u1(2).u4(0).u4(16 + s.size() + 4);
        m.raw(s.toByteArray()).raw("7777".getBytes());
        return m.toByteArray();
    }

    private static long micro(double degrees) {
        return Math.round(degrees * 1e6);
    }

    /** Big-endian writer; s2/s4 write GRIB's sign-and-magnitude integers. */
    private static final class Bytes extends ByteArrayOutputStream {
        Bytes u1(int v) {
            write(v);
            return this;
        }

        Bytes u2(int v) {
            return u1(v >> 8).u1(v);
        }

        Bytes u4(long v) {
            return u2((int) (v >> 16)).u2((int) v);
        }

        Bytes s2(int v) {
            return u2(v < 0 ? 0x8000 | -v : v);
        }

        Bytes s4(long v) {
            return u4(v < 0 ? 0x80000000L | -v : v);
        }

        Bytes raw(byte[] b) {
            writeBytes(b);
            return this;
        }
    }
}
