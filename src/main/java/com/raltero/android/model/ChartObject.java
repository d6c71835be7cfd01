/*
 * Serializable record of one chart feature: position, two integer type codes, a description, an
 * object name, and two lists of ChartObjectValue entries, one general and one for light values.
 * The constructor copies both arrays into new lists, and the setters replace whole lists. The
 * fields are package-private, so other classes in this package can read them directly.
 */
package com.raltero.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChartObject implements Serializable
{
    /**
     * Java serialization rejects a stream whose id differs from the class's id. Change this only
     * when previously serialized objects must no longer load.
     */
    private static final long serialVersionUID = 1L;
    
	double m_latitude;
    double m_longitude;
    int m_type;
    int m_definedType;
    String m_desc;
    String m_objectName;
    /**
     * When this object is serialized, these lists are written with their elements, so each
     * ChartObjectValue in them must be Serializable or writing throws NotSerializableException.
     */
    List<ChartObjectValue> m_values;
    List<ChartObjectValue> m_lightValues;

    public ChartObject(double latitude, double longitude, int type, int definedType, String descString, String objectName, ChartObjectValue[] chartObjectValues, ChartObjectValue[] lightValues)
    {
        m_latitude = latitude;
        m_longitude = longitude;
        m_type = type;
        m_definedType = definedType;
        m_desc = descString;
        m_objectName = objectName;
        
        m_values = new ArrayList<ChartObjectValue>();
        m_lightValues = new ArrayList<ChartObjectValue>();
        
        // Both arrays must be non-null, because their lengths are read; an empty array gives an
        // empty list. Values are copied by reference into lists owned by this object.
        for (int i = 0; i < chartObjectValues.length; i++)
        {
        	m_values.add(chartObjectValues[i]);
        }
        for (int i = 0; i < lightValues.length; i++)
        {
        	m_lightValues.add(lightValues[i]);
        }
    }
    
    public int getDefinedType ()
    {
        return m_definedType;
    }
    public String getDesc ()
    {
        return m_desc;
    }
    public double getLatitude ()
    {
        return m_latitude;
    }
    public List<ChartObjectValue> getLightValues ()
    {
        return m_lightValues;
    }
    public double getLongitude ()
    {
        return m_longitude;
    }
    public String getObjectName ()
    {
        return m_objectName;
    }
    public int getType ()
    {
        return m_type;
    }
    public List<ChartObjectValue> getValues ()
    {
        return m_values;
    }
    public void setDefinedType (int m_definedType)
    {
        this.m_definedType = m_definedType;
    }
    public void setDesc (String desc)
    {
        this.m_desc = desc;
    }
    public void setLatitude (double m_latitude)
    {
        this.m_latitude = m_latitude;
    }
    /**
     * Stores the caller's list as it is, so later changes the caller makes to that list show
     * through getLightValues; setValues works the same way.
     */
    public void setLightValues (List<ChartObjectValue> lightValues)
    {
        this.m_lightValues = lightValues;
    }
    public void setLongitude (double m_longitude)
    {
        this.m_longitude = m_longitude;
    }
    public void setObjectName (String objectName)
    {
        this.m_objectName = objectName;
    }
    public void setType (int m_type)
    {
        this.m_type = m_type;
    }
    public void setValues (List<ChartObjectValue> values)
    {
        this.m_values = values;
    }
}
