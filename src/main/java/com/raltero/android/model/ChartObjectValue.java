/*
 * Immutable triple of strings, set once in the constructor and then only read through getters;
 * Serializable, so attributes can travel as one value.
 */
package com.raltero.android.model;

import java.io.Serializable;

/**
 * One attribute of a chart object: name is the S-57 acronym (e.g. "VALSOU"), desc its label,
 * value the text shown ("" when empty; depths and heights in metres).
 */
public class ChartObjectValue implements Serializable
{
    /**
     * Fixed so that serialised copies stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String desc;
    private String value;

    public ChartObjectValue(String name, String desc, String value)
    {
        this.name = name;
        this.desc = desc;
        this.value = value;
    }

    public String getDesc ()
    {
        return desc;
    }
    public String getName ()
    {
        return name;
    }
    public String getValue ()
    {
        return value;
    }
}
