/*
 * Empty class with no fields or methods, carrying no state.
 */
package com.raltero.android.nmea;

public class NmeaSentenceB{}
