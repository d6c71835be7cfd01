/*
 * Holds chart display and CPA alarm preferences as plain fields: on/off toggles, integer levels
 * and indices for text, lights, soundings, cables, colour table, appearance and safety contour,
 * plus three CPA distance limits. Every field is public, and each getter or setter only reads or
 * writes its field, so assigning a field directly and calling its setter have the same effect.
 * Nothing checks ranges or combinations, and values are stored exactly as given.
 */
package com.raltero.android.model;

public class ChartSettings
{
    public boolean buildingsOn;
    /**
     * Text, lights, soundings and cable settings are ints rather than booleans, so each can carry
     * more than two levels; any int is accepted.
     */
    public int byBnText;
    /**
     * Indices are not range-checked here, so code that reads them must cope with values outside
     * the range it expects.
     */
    public int chartAppearanceIndex;
    public int colorTableIndex;
    /**
     * The three CPA distances are independent of each other; nothing here enforces an order
     * between them or ties them to cpaEnabled.
     */
    public double cpaCrossingMaxDistance;
    public boolean cpaEnabled;
    public double cpaMaxBowcrossingDistance;
    public double cpaMaxDistance;
    public boolean landAndWaterOnly;
    public int lights;
    /**
     * Linked to soundingsDeeperThanSafetyContourOn only by name; this class does not relate the
     * two values.
     */
    public int safetyContourIndex;
    public boolean seabedAreaOn;
    public int soundings;
    public boolean soundingsDeeperThanSafetyContourOn;
    /**
     * Only a flag: when it changes, no depth value held in this class is converted.
     */
    public boolean soundingsInFeet;
    public int text;
    public int uwtCables;
    
    public int getByBnText() 
    {
        return byBnText;
    }
    
    public int getChartAppearanceIndex() 
    {
        return chartAppearanceIndex;
    }
    
    public int getColorTableIndex()
    {
        return colorTableIndex;
    }
    
    public double getCpaCrossingMaxDistance() 
    {
        return cpaCrossingMaxDistance;
    }
    
    public double getCpaMaxBowcrossingDistance() 
    {
        return cpaMaxBowcrossingDistance;
    }
    
    public double getCpaMaxDistance() 
    {
        return cpaMaxDistance;
    }
    
    public int getLights() 
    {
        return lights;
    }
    
    public int getSafetyContourIndex() 
    {
        return safetyContourIndex;
    }
    
    public int getSoundings() 
    {
        return soundings;
    }
    
    public int getText() 
    {
        return text;
    }
    
    public int getUwtCables() 
    {
        return uwtCables;
    }
    
    public boolean isBuildingsOn() 
    {
        return buildingsOn;
    }
    
    public boolean isCpaEnabled() 
    {
        return cpaEnabled;
    }
    
    public boolean isLandAndWaterOnly() 
    {
        return landAndWaterOnly;
    }
    
    public boolean isSeabedAreaOn() 
    {
        return seabedAreaOn;
    }
    
    public boolean isSoundingsDeeperThanSafetyContourOn() 
    {
        return soundingsDeeperThanSafetyContourOn;
    }
    
    public boolean isSoundingsInFeet()
    {
        return soundingsInFeet;
    }
    
    public void setBuildingsOn(boolean buildingsOn)
    {
        this.buildingsOn = buildingsOn;
    }
    
    public void setByBnText(int byBnText)
    {
        this.byBnText = byBnText;
    }

    public void setChartAppearanceIndex(int chartAppearanceIndex)
    {
        this.chartAppearanceIndex = chartAppearanceIndex;
    }
    
    public void setColorTableIndex(int colorTableIndex) 
    {
        this.colorTableIndex = colorTableIndex;
    }
    
    public void setCpaCrossingMaxDistance(double cpaCrossingMaxDistance)
    {
        this.cpaCrossingMaxDistance = cpaCrossingMaxDistance;
    }
    
    public void setCpaEnabled(boolean cpaEnabled) 
    {
        this.cpaEnabled = cpaEnabled;
    }
    
    public void setCpaMaxBowcrossingDistance(double cpaMaxBowcrossingDistance) 
    {
        this.cpaMaxBowcrossingDistance = cpaMaxBowcrossingDistance;
    }
    
    public void setCpaMaxDistance(double cpaMaxDistance) 
    {
        this.cpaMaxDistance = cpaMaxDistance;
    }
    
    public void setLandAndWaterOnly(boolean landAndWaterOnly)
    {
        this.landAndWaterOnly = landAndWaterOnly;
    }
    
    public void setLights(int lights) 
    {
        this.lights = lights;
    }
    
    public void setSafetyContourIndex(int safetyContourIndex) 
    {
        this.safetyContourIndex = safetyContourIndex;
    }
    
    public void setSeabedAreaOn(boolean seabedAreaOn) 
    {
        this.seabedAreaOn = seabedAreaOn;
    }
    
    public void setSoundings(int soundings) 
    {
        this.soundings = soundings;
    }
    
    public void setSoundingsDeeperThanSafetyContourOn(boolean soundingsDeeperThanSafetyContourOn) 
    {
        this.soundingsDeeperThanSafetyContourOn = soundingsDeeperThanSafetyContourOn;
    }
    
    public void setSoundingsInFeet(boolean soundingsInFeet) 
    {
        this.soundingsInFeet = soundingsInFeet;
    }
    
    public void setText(int text) 
    {
        this.text = text;
    }
    
    public void setUwtCables(int uwtCables)
    {
        this.uwtCables = uwtCables;
    }
    
    /**
     * A new instance has every boolean false, every int 0 and every double 0.0, so all toggles
     * start off, cpaEnabled starts false and every index is 0 until set.
     */
    public ChartSettings() {}
    
}
