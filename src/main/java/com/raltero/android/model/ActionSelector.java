/*
 * Wraps one Selector choice so it can travel in an Android Parcel. The choice is written as the
 * enum constant's name and read back by that name, and a null selector stays null both ways.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ActionSelector implements Parcelable
{
    public enum Selector
    {
        GRIB_WIND_CHOOSER, 
        GRIB_CURRENT_CHOOSER, 
        POLAR_CHOOSER,
        GRIB_IMPORTER,
        POLAR_IMPORTER
    }

    private Selector m_selector;

    public static final Parcelable.Creator<ActionSelector> CREATOR = new Parcelable.Creator<ActionSelector>() 
    {
        public ActionSelector createFromParcel(Parcel in) 
        {
            ActionSelector actionSelector = new ActionSelector();
            // Selector.valueOf throws IllegalArgumentException for a string that matches no
            // constant, so the writing and reading sides must agree on the constant names.
            String selectorName = in.readString();
            
            if (selectorName != null)
        	{
        		actionSelector.m_selector = Selector.valueOf(selectorName);
        	}
            return actionSelector;
        }

        public ActionSelector[] newArray(int size) 
        {
            return new ActionSelector[size];
        }
    };

    public ActionSelector(Selector selector) 
    {
        this.m_selector = selector;
    }
    
    public ActionSelector() {}

    public int describeContents() 
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) 
    {
        // Writes null rather than calling name() so that an unset selector does not throw and
        // reads back as unset.
        dest.writeString (m_selector == null ? null : m_selector.name());
    }
    
    public Selector getSelector() { return m_selector; }
    
    public void setSelector (Selector selector) { m_selector = selector; }
}
