/*
 * Maps the tablet and phone variants of each chart package name to one shared package name per
 * region suffix, so both device variants resolve to the same value. The table is a public static
 * HashMap filled once by the static initializer when the class is first used. A lookup with get
 * returns null for any name not listed, including the shared names themselves.
 */
package com.raltero.android.util;

import java.util.HashMap;
import java.util.Map;

public class ChartPackageAliases {
    /**
     * Public, static and mutable, so any caller can add or replace entries and every user of the
     * class sees the change. HashMap itself does no locking.
     */
    public static Map<String, String> packageAliases = new HashMap<>();

    static {
        // Each region suffix (se, fi, dk, no, ee, de, is, nl, be, gb1, gb2, lv, fr) has exactly
        // two keys, tablet and phone, with the same value. For example,
        // "com.raltero.chart.tablet.fi" and "com.raltero.chart.phone.fi" both give
        // "com.raltero.chart.fi", so a new region needs both lines.
        packageAliases.put("com.raltero.chart.tablet.se", "com.raltero.chart.se");
        packageAliases.put("com.raltero.chart.phone.se", "com.raltero.chart.se");
        packageAliases.put("com.raltero.chart.tablet.fi", "com.raltero.chart.fi");
        packageAliases.put("com.raltero.chart.phone.fi", "com.raltero.chart.fi");
        packageAliases.put("com.raltero.chart.tablet.dk", "com.raltero.chart.dk");
        packageAliases.put("com.raltero.chart.phone.dk", "com.raltero.chart.dk");
        packageAliases.put("com.raltero.chart.tablet.no", "com.raltero.chart.no");
        packageAliases.put("com.raltero.chart.phone.no", "com.raltero.chart.no");
        packageAliases.put("com.raltero.chart.tablet.ee", "com.raltero.chart.ee");
        packageAliases.put("com.raltero.chart.phone.ee", "com.raltero.chart.ee");
        packageAliases.put("com.raltero.chart.tablet.de", "com.raltero.chart.de");
        packageAliases.put("com.raltero.chart.phone.de", "com.raltero.chart.de");
        packageAliases.put("com.raltero.chart.tablet.is", "com.raltero.chart.is");
        packageAliases.put("com.raltero.chart.phone.is", "com.raltero.chart.is");
        packageAliases.put("com.raltero.chart.tablet.nl", "com.raltero.chart.nl");
        packageAliases.put("com.raltero.chart.phone.nl", "com.raltero.chart.nl");
        packageAliases.put("com.raltero.chart.tablet.be", "com.raltero.chart.be");
        packageAliases.put("com.raltero.chart.phone.be", "com.raltero.chart.be");
        packageAliases.put("com.raltero.chart.tablet.gb1", "com.raltero.chart.gb1");
        packageAliases.put("com.raltero.chart.phone.gb1", "com.raltero.chart.gb1");
        packageAliases.put("com.raltero.chart.tablet.gb2", "com.raltero.chart.gb2");
        packageAliases.put("com.raltero.chart.phone.gb2", "com.raltero.chart.gb2");
        packageAliases.put("com.raltero.chart.tablet.lv", "com.raltero.chart.lv");
        packageAliases.put("com.raltero.chart.phone.lv", "com.raltero.chart.lv");
        packageAliases.put("com.raltero.chart.tablet.fr", "com.raltero.chart.fr");
        packageAliases.put("com.raltero.chart.phone.fr", "com.raltero.chart.fr");
    }
}
