/*
 * Mutable holder with one public double field and no behaviour.
 */
package com.raltero.android.nmea;

public class NmeaValue{
    public double magneticVariation;
}
