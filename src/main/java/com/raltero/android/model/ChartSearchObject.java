/*
 * One result of a chart search: name, cell name, object type, index and class code, position, and
 * distance in nautical miles. The no-argument constructor fills the strings with "" and the
 * numbers with the 999999 marker, and creates a new Position. The byte constructor decodes the
 * name from raw bytes and builds a fresh Position from the given latitude and longitude.
 */
package com.raltero.android.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ChartSearchObject
{
    private static final String TAG = "ChartSearchObject";
	private String name;
    private String cellName;
    private int objType;
    private int objIndex; 
    private int objClassCode;
    private Position pos;
    private double distanceInNauticalMiles;
    /**
     * Marker for numeric fields not yet set. The distance, a double, holds it as 999999.0.
     */
    private static final int INIT_NUMBER = 999999;
    
    public ChartSearchObject()
    {
        name = "";
        cellName = "";
        objType = INIT_NUMBER;
        objIndex = INIT_NUMBER; 
        objClassCode = INIT_NUMBER;
        // Created here so that getPos on a default instance returns a Position instead of null.
        pos = new Position();
        distanceInNauticalMiles = INIT_NUMBER;
    }
    
    public String getCellName ()
    {
        return cellName;
    }
    public double getDistanceInNauticalMiles ()
    {
        return distanceInNauticalMiles;
    }
    public String getName ()
    {
        return name;
    }
    public int getObjClassCode ()
    {
        return objClassCode;
    }
    public int getObjIndex ()
    {
        return objIndex;
    }
    
    public int getObjType ()
    {
        return objType;
    }
    
    public Position getPos ()
    {
        return pos;
    }
    
    public void setCellName (String cellName)
    {
        this.cellName = cellName;
    }
    
    public void setDistanceInNauticalMiles (double distanceInNauticalMiles)
    {
        this.distanceInNauticalMiles = distanceInNauticalMiles;
    }
    
    public void setName (String name)
    {
        this.name = name;
    }
    
    public void setObjClassCode (int objClassCode)
    {
        this.objClassCode = objClassCode;
    }
    
    public void setObjIndex (int objIndex)
    {
        this.objIndex = objIndex;
    }
    
    public void setObjType (int objType)
    {
        this.objType = objType;
    }
    
    public void setPos (Position pos)
    {
        this.pos = pos;
    }
    
    public ChartSearchObject (byte [] src, String cellName, int objType, int objIndex, int objClassCode, double lat, double lon, double distanceInNauticalMiles)
    {
        try
        {
            // ISO-8859-1 maps each byte to the one character with the same code from 0 to 255, so
            // any byte array decodes without error and keeps its length; for example, byte 0x41
            // becomes 'A'. A null array throws NullPointerException.
            this.name = new String (src,"ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            // Handles the checked exception the String constructor declares. ISO-8859-1 is a
            // charset every Java platform must support, so this branch is not expected to run; if
            // it did, the name would be empty.
            Log.e (TAG, "Couldn't convert the jbyteArray to UTF-8");
            name = "";
        }
        this.cellName = cellName;
        this.objType = objType;
        this.objIndex = objIndex;
        this.objClassCode = objClassCode;
        this.distanceInNauticalMiles = distanceInNauticalMiles;
        // This local variable hides the field. It is filled with the coordinates first and then
        // assigned to the field.
        Position pos = new Position();
        pos.setLat (lat);
        pos.setLon (lon);
        this.pos = pos;
    }
    
}
