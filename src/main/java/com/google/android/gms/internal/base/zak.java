package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import c.b.g.f.g_2;

/**
 * Generic arguments are Object keys and Drawable values; the superclass receives 10.
 */
public final class zak extends g_2<Object, Drawable> {
    public zak() {
        super(10);
    }
}
