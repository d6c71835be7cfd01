/*
 * Holds an electronic bearing and range line from a center point to an outer point, and derives
 * its bearing in degrees and its length in nautical miles. Only setEbrl runs
 * computeDistanceAndBearing. The coordinate setters and both constructors leave bearing and
 * distance unchanged or at zero, so call setEbrl after moving either end. The ErblType is mirrored
 * as typeInt: 0 for FREE and 1 otherwise.
 */
package com.raltero.android.model;

public class ErblObject
{
    private double centerLatitude;
    private double centerLongitude;
    private double outerLatitude;
    private double outerLongitude;
    private double bearing;
    private double distance;
    
    private ErblType type;
    /**
     * The no-argument constructor sets neither type nor typeInt, so they stay null and 0.
     */
    private int typeInt;
    
    public enum ErblType 
    {
        OWN_SHIP, FREE;
    }
    
    public ErblObject ()
    {
        centerLatitude = 0.0;
        centerLongitude = 0.0;
        outerLatitude = 0.0;
        outerLongitude = 0.0;
        bearing = 0.0;
        distance = 0.0;
    }
    
    // Flat projection scaled by the cosine of the mid latitude
    private void computeDistanceAndBearing ()
    {
        double midLat = (centerLatitude + outerLatitude) * 0.5;
        // Scaling longitudes by this cosine makes an east-west degree count the same as a
        // north-south degree at that latitude; at 60 degrees the factor is 0.5.
        double cosMidLat = Math.cos (Math.PI * midLat / 180.0);
        double aX = centerLongitude * cosMidLat;
        double aY = centerLatitude;
        double bX = outerLongitude * cosMidLat;
        // Takes the shorter way round when the two points lie on either side of the 180-degree
        // meridian. At the equator, a center at 179 and an outer point at -179 give a difference
        // of -358, so 360 is added and dx becomes 2 instead of -358.
        if ((bX - aX) > cosMidLat * 180.0)
        {
            bX -= cosMidLat * 360.0;
        }
        else if ((bX - aX) < -cosMidLat * 180.0)
        {
            bX += cosMidLat * 360.0;
        }         
        double bY = outerLatitude;
        double dx = bX -aX;
        double dy = bY - aY;
        // With east as the first argument and north as the second, atan2 measures clockwise from
        // north. For dx -1 and dy 0 it gives -90, which is then shifted to 270.
        double angle = Math.atan2(dx, dy);
        angle *= 180.0;
        angle /= Math.PI;
        if (angle < 0.0)
        {
            angle += 360.0;
        }
        
        // d is in degrees of latitude; for dx 0 and dy 0.5 the resulting distance is 30 nautical
        // miles.
        double d = Math.sqrt ((dx * dx) + (dy * dy));
        
        bearing = angle;
        // A degree of latitude is 60 nautical miles.
        distance = d * 60.0;
    }
    
    public double getBearing ()
    {
        return bearing;
    }
    
    public double getCenterLatitude () 
    {
        return centerLatitude;
    }
    
    public double getCenterLongitude ()
    {
        return centerLongitude;
    }
    
    public double getDistanceInNm()
    {
        return distance;
    }
    
    public double getOuterLatitude ()
    {
        return outerLatitude;
    }
    
    public double getOuterLongitude ()
    {
        return outerLongitude;
    }
    
    public ErblType getType ()
    {
        return type;
    }
    
    public int getTypeInt ()
    {
    	return typeInt;
    }
    
    public void setCenterLatitude (double lat) 
    {
        centerLatitude = lat;
    }
    
    public void setCenterLongitude (double lon)
    {
        centerLongitude = lon;
    }
    
    public void setEbrl(double lat1, double lon1, double lat2, double lon2)
    {
        centerLatitude = lat1;
        centerLongitude = lon1;
        outerLatitude = lat2;
        outerLongitude = lon2;
        computeDistanceAndBearing ();
    }
    
    public void setOuterLatitude (double lat)
    {
        outerLatitude = lat;
    }
    
    public void setOuterLongitude (double lon)
    {
        outerLongitude = lon;
    }
    
    public void setType (ErblType type)
    {
        this.type = type;
        // Any value other than FREE, null included, gives 1.
        this.typeInt = type == ErblType.FREE ? 0 : 1;
    }
    
    /**
     * Stores both points but sets bearing and distance to 0 whatever the points are; call setEbrl
     * to compute them.
     */
    public ErblObject (ErblType type, double lat1, double lon1,double lat2, double lon2)
    {
       this.centerLatitude = lat1;
       this.centerLongitude = lon1;
       this.outerLatitude = lat2;
       this.outerLongitude = lon2;
       this.bearing = 0.0;
       this.distance = 0.0;
       this.type = type;
       this.typeInt = type == ErblType.FREE ? 0 : 1;
    }

}
