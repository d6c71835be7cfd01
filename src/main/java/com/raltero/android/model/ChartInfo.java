/*
 * Describes a chart at a latitude and longitude, with an issue date, a name and a list of chart
 * objects. The no-argument constructor leaves the list and the name null. The array constructor
 * copies the array's elements into a new list and sets the name to "N/A".
 */
package com.raltero.android.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChartInfo
{
    private double latitude;
    private double longitude;
    private Date chartIssueDate;
    private String chartName;
    private List<ChartObject> chartObjects;
    
    public ChartInfo() {}
    
    public Date getChartIssueDate ()
    {
        return chartIssueDate;
    }
    public String getChartName ()
    {
        return chartName;
    }
    /**
     * Returns the stored list itself, which is null on an instance built with the no-argument
     * constructor.
     */
    public List<ChartObject> getChartObjects ()
    {
        return chartObjects;
    }
    public double getLatitude ()
    {
        return latitude;
    }
    public double getLongitude ()
    {
        return longitude;
    }
    
    public void setChartIssueDate (Date date)
    {
        this.chartIssueDate = date;
    }
    
    public void setChartName (String name)
    {
        this.chartName = name;
    }
    
    public void setChartObjects (List<ChartObject> chartObjects)
    {
        this.chartObjects = chartObjects;
    }
    
    public void setLatitude (double lat)
    {
        this.latitude = lat;
    }
    
    public void setLongitude (double lon)
    {
        this.longitude = lon;
    }
    
    /**
     * Needs a non-null array, since its length is read; an empty array gives an empty list.
     * Elements are copied by reference, so later changes to the array do not affect the list, but
     * the objects themselves are shared. The issue date stays null.
     */
    public ChartInfo (double lat, double lon, ChartObject[] chartObjectsArray)
    {
        latitude = lat;
        longitude = lon;
        
        chartObjects = new ArrayList<ChartObject>();
        for (int i = 0; i < chartObjectsArray.length; i++)
        {
        	chartObjects.add (chartObjectsArray[i]);
        }
        
        // Fixed text that stands in for a name, because this constructor receives none.
        chartName = "N/A";
    }
}
