/*
 * Holds the app's chart, instrument, AIS, NMEA and navigation preferences as plain fields with
 * getters and setters, a few of which clamp or reject out-of-range input. A handful of methods
 * (Facebook user name and id, showing group, AIS target history) skip the fields and read or write
 * the private SharedPreferences file directly through mPrefs and one editor created in the Context
 * constructor, committing each write at once. Positions are kept as pairs of doubles and turned
 * into Location objects through LocationUtils, with 9999.0 as the marker for an unset
 * man-overboard position. The no-arg constructor fills in navigation defaults but leaves the
 * preferences null, so the preference-backed methods need an object built with a Context.
 */
package com.raltero.android.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.raltero.android.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain setters change only the in-memory field; the methods that use mPrefs and prefsEditor are
 * the only ones here that write to the preferences file.
 */
public class Settings {

    /**
     * Stored and returned as given; nothing in this class compares or checks it.
     */
    private int version;
    /**
     * Chart scale; both constructors start it at 3e-05 degrees per pixel, so at that value 1000
     * pixels span 0.03 degrees.
     */
    private double scale_in_degrees_per_pixel;
    /**
     * Kept at zero or above by setBoat_setting_speed, which turns any non-positive input into 0.0.
     */
    private double boat_setting_speed;
    private boolean route_activated;
    private boolean followLock;
    private boolean headUp;
    private boolean erbl_activated;
    private boolean grib_chart_mode;
    /**
     * Unit choices are stored as indices; only selected_unit_depth is interpreted here, by
     * getSoundingsInFeet, where 1 means feet.
     */
    private int selected_unit_position;
    private int selected_unit_depth;
    private int selected_unit_wind;
    private boolean edit_route_chart_mode;

    /**
     * Both MMSI values stay 0, the Java default, until their setters run.
     */
    private int own_ship_mmsi;
    private int active_target_mmsi;

    private boolean app_initiated;

    private Location location = LocationUtils.createLocation(59.32136, 18.16705);
    private Location mobLocation;

    /**
     * Starts as a new Position, so getActive_ws_pos returns non-null until setActive_ws_pos is
     * given null.
     */
    private Position active_ws_pos = new Position();

    private boolean use_gps_enabled = true;
    private boolean ais_internet_ais_enabled = true;

    private boolean chart_marks_enabled = true;
    private boolean chart_soundings_enabled = true;
    private boolean chart_deep_soundings_enabled = true;
    private boolean chart_underwater_cables_enabled = true;
    private boolean chart_lights_enabled = true;
    private boolean chart_text_enabled = true;

    private boolean chart_bouy_text_enabled = true;
    private boolean chart_seabed_text_enabled = true;

    private boolean chart_buildings_enabled = true;
    private boolean chart_tides_enabled = true;
    /**
     * Course, speed, track, route, mark and cursor data default to on, heading is set off
     * explicitly, and the wind, depth and weather-station toggles start false by Java default.
     */
    private boolean instruments_course_enabled = true;
    private boolean instruments_heading_enabled = false;
    private boolean instruments_speed_enabled = true;
    private boolean instruments_current_track_enabled = true;
    private boolean instruments_route_data_enabled = true;
    private boolean instruments_mark_data_enabled = true;
    private boolean instruments_cursor_data_enabled = true;
    private boolean instruments_wind_direction_enabled;
    private boolean instruments_wind_speed_enabled;
    private boolean instruments_dbt_enabled;
    private boolean instruments_weatherstation_wid_data_enabled;
    private boolean instruments_weatherstation_aws_data_enabled;
    /**
     * Index 2 is the starting value for both the speed vector and the chart appearance; their
     * setters store any int without a range check.
     */
    private int selected_speed_vector = 2;
    private int selected_chart_appearance = 2;
    /**
     * The antenna setters accept only 0 to 500 inclusive; the no-arg constructor starts bow,
     * stern, port and starboard at 11, 1, 2 and 2.
     */
    private double antenna_position_bow;
    private double antenna_position_stern;
    private double antenna_position_port;
    private double antenna_position_starboard;
    /**
     * Number of rings and ring range are each limited to 0 to 100 by their setters, which drop an
     * out-of-range value instead of clamping it.
     */
    private int range_rings_number_of_rings;
    private double range_rings_range;
    /**
     * The mark count is capped at 500 and the time on mark is forced to at least 1 by their
     * setters.
     */
    private int symbol_number_of_marks;
    private int symbol_time_on_mark;
    private boolean show_track;
    /**
     * Account and NMEA credentials are kept as plain strings with no checks on set or get.
     */
    private String username;
    private String password;
    private int selected_light_state;
    private boolean mob_enabled;
    private boolean externalStorageEnabled = false;
    /**
     * Boxed Long, so it is null until set and callers must check before unboxing.
     */
    private Long termsOfConditionAgreeTimestamp;
    /**
     * Null until set; getNmeaSettingList creates an empty list on first use.
     */
    private List<NmeaSetting> nmeaSettingList;
    private String nmeaUser;
    private String nmeaPassword;
    private String nmeaPort;
    private String nmeaHost;
    /**
     * Last known ship position; getLocation and setLocation both work through these two doubles.
     */
    private double shipLastLatitude;
    private double shipLastLongitude;
    private boolean use_gps_in_background_enabled;
    private boolean ais_target_name_enabled = true;
    private boolean ais_target_vector_enabled = true;
    private boolean ais_station_name_enabled = true;
    private boolean ais_show_aton_enabled = true;
    /**
     * Index into the table in getSelected_safety_contour_in_meter; the default 2 gives 6 meters.
     */
    private int selected_safety_contour = 2;



    private boolean assetsAlreadyCopied = false;
    private boolean oldChartsRemoved = false;
    private int assetsAlreadyVersionCopied = 0;
    private int assetsVersionToCopy = 0;
    private boolean nmeaConnectionOn;
    /**
     * nmeaOnOff and the four useNmeaFor flags start false explicitly, nmeaConnectionOn by Java
     * default.
     */
    private boolean nmeaOnOff = false;
    private boolean useNmeaForPos = false;
    private boolean useNmeaForAis = false;
    private boolean useNmeaForHeading = false;
    private boolean useNmeaForDbt = false;
    /**
     * The no-arg constructor turns CPA on with 2.0, 0.6 and 0.3 for the overall, bow-crossing and
     * stern-crossing distances; the Context constructor leaves these false and 0.0.
     */
    private boolean cpaEnabled;
    private double cpaMaxDistance;
    private double cpaMaxBowcrossingDistance;
    private double cpaMaxSterncrossingDistance;
    /**
     * Man-overboard position; a latitude of 9999.0 means none is set, which is what getMobLocation
     * tests.
     */
    private double newMobLatitude;
    private double newMobLongitude;
    private boolean ralteroSendToSlave = false;

    /**
     * Both are null after the no-arg constructor; the Context constructor creates them together
     * and the one editor is reused for every write.
     */
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Name of the private preferences file opened in the Context constructor.
     */
    public static final String PREFS_NAME = "RalteRoPrefsFile";

    public int getActive_target_mmsi() {
        return active_target_mmsi;
    }

    public Position getActive_ws_pos() {
        return active_ws_pos;
    }


    public void setActive_ws_pos(Position active_ws_pos) {
        this.active_ws_pos = active_ws_pos;
    }


    public double getAntenna_position_bow() {
        return antenna_position_bow;
    }

    public double getAntenna_position_port() {
        return antenna_position_port;
    }

    public double getAntenna_position_starboard() {
        return antenna_position_starboard;
    }

    public double getAntenna_position_stern() {
        return antenna_position_stern;
    }

    public int getAssetsAlreadyVersionCopied() {
        return assetsAlreadyVersionCopied;
    }


    /**
     * Writes 4 into the field before returning it, so this always yields 4 and replaces whatever
     * setAssetsVersionToCopy stored.
     */
    public int getAssetsVersionToCopy() {
        assetsVersionToCopy = 4;
        return assetsVersionToCopy;
    }

    public double getBoat_setting_speed() {
        return boat_setting_speed;
    }

    /**
     * Reads cpaMaxSterncrossingDistance, the same field setCpaCrossingMaxDistance writes.
     */
    public double getCpaCrossingMaxDistance() {
        return cpaMaxSterncrossingDistance;
    }

    public double getCpaMaxBowcrossingDistance() {
        return cpaMaxBowcrossingDistance;
    }

    public double getCpaMaxDistance() {
        return cpaMaxDistance;
    }

    /**
     * Reads from the preferences file, not a field; returns null when the key is absent, and
     * throws NullPointerException on an object from the no-arg constructor because mPrefs is null.
     */
    public String getFBUserName() {
        return mPrefs.getString("FBUserName", null);
    }

    public String getFbId() {
        // Same rules as getFBUserName, under the key "FBid".
        return mPrefs.getString("FBid", null);
    }

    /**
     * Builds a Location from shipLastLatitude and shipLastLongitude on each call; with the no-arg
     * defaults that is 59.32136, 18.16705.
     */
    public Location getLocation() {
        return LocationUtils.createLocation(shipLastLatitude, shipLastLongitude);
    }

    public Location getMobLocation() {
        // Only latitude is tested against the marker, so a stored latitude of 9999.0 yields null
        // whatever the longitude; an object from the Context constructor has latitude 0.0 and so
        // returns a location at 0, 0.
        if (getNewMobLatitude() == 9999.0) return null;
        return LocationUtils.createLocation(newMobLatitude, newMobLongitude);
    }

    public double getNewMobLatitude() {
        return newMobLatitude;
    }

    public double getNewMobLongitude() {
        return newMobLongitude;
    }

    public String getNmeaHost() {
        return nmeaHost;
    }

    public String getNmeaPassword() {
        return nmeaPassword;
    }

    public String getNmeaPort() {
        return nmeaPort;
    }

    public List<NmeaSetting> getNmeaSettingList() {
        // Lazy creation means this never returns null, and the returned list is the stored one, so
        // items a caller adds are seen by later calls.
        if (nmeaSettingList == null) {
            nmeaSettingList = new ArrayList<NmeaSetting>();
        }
        return nmeaSettingList;
    }

    public String getNmeaUser() {
        return nmeaUser;
    }

    public int getOwn_ship_mmsi() {
        return own_ship_mmsi;
    }

    public String getPassword() {
        return password;
    }

    public int getRange_rings_number_of_rings() {
        return range_rings_number_of_rings;
    }

    public double getRange_rings_range() {
        return range_rings_range;
    }

    public double getScale_in_degrees_per_pixel() {
        return scale_in_degrees_per_pixel;
    }

    public int getSelected_chart_appearance() {
        return selected_chart_appearance;
    }

    public int getSelected_light_state() {
        return selected_light_state;
    }

    public int getSelected_safety_contour() {
        return selected_safety_contour;
    }

    /**
     * Maps the contour index to meters: 0 gives 2, 1 gives 3, 2 gives 6, 3 gives 10, and any other
     * value, negative or above 3, gives 15.
     */
    public int getSelected_safety_contour_in_meter() {
        switch (selected_safety_contour) {
            case 3:
                return 10;
            case 2:
                return 6;
            case 1:
                return 3;
            case 0:
                return 2;
            default:
                return 15;
        }
    }

    public int getSelected_speed_vector() {
        return selected_speed_vector;
    }

    public int getSelected_unit_depth() {
        return selected_unit_depth;
    }

    public int getSelected_unit_position() {
        return selected_unit_position;
    }

    public int getSelected_unit_wind() {
        return selected_unit_wind;
    }

    public double getShipLastLatitude() {
        return shipLastLatitude;
    }

    public double getShipLastLongitude() {
        return shipLastLongitude;
    }

    public String getShowingGroup() {
        // Returns "NONE" when no group has been stored yet; needs the Context constructor.
        return mPrefs.getString("show_type", "NONE");
    }

    public boolean getSoundingsInFeet() {
        // Only index 1 counts as feet; 0 or any other index gives false.
        return selected_unit_depth == 1;
    }

    public int getSymbol_number_of_marks() {
        return symbol_number_of_marks;
    }

    public int getSymbol_time_on_mark() {
        return symbol_time_on_mark;
    }

    public Long getTermsOfConditionAgreeTimestamp() {
        return termsOfConditionAgreeTimestamp;
    }

    public String getUsername() {
        return username;
    }

    public int getVersion() {
        return version;
    }

    public boolean isAis_internet_ais_enabled() {
        return ais_internet_ais_enabled;
    }

    public boolean isAis_show_aton_enabled() {
        return ais_show_aton_enabled;
    }

    public boolean isAis_station_name_enabled() {
        return ais_station_name_enabled;
    }

    public boolean isAis_target_name_enabled() {
        return ais_target_name_enabled;
    }

    public boolean isAis_target_vector_enabled() {
        return ais_target_vector_enabled;
    }

    public boolean isApp_initiated() {
        return app_initiated;
    }

    public boolean isAssetsAlreadyCopied() {
        return assetsAlreadyCopied;
    }

    public boolean isChart_bouy_text_enabled() {
        return chart_bouy_text_enabled;
    }

    public boolean isChart_buildings_enabled() {
        return chart_buildings_enabled;
    }

    public boolean isChart_deep_soundings_enabled() {
        return chart_deep_soundings_enabled;
    }

    public boolean isChart_lights_enabled() {
        return chart_lights_enabled;
    }

    public boolean isChart_marks_enabled() {
        return chart_marks_enabled;
    }

    public boolean isChart_seabed_text_enabled() {
        return chart_seabed_text_enabled;
    }

    public boolean isChart_soundings_enabled() {
        return chart_soundings_enabled;
    }

    public boolean isChart_text_enabled() {
        return chart_text_enabled;
    }

    public boolean isChart_tides_enabled() {
        return chart_tides_enabled;
    }

    public boolean isChart_underwater_cables_enabled() {
        return chart_underwater_cables_enabled;
    }

    public boolean isCpaEnabled() {
        return cpaEnabled;
    }

    public boolean isEdit_route_chart_mode() {
        return edit_route_chart_mode;
    }

    public boolean isErbl_activated() {
        return erbl_activated;
    }

    public boolean isExternalStorageEnabled() {
        return externalStorageEnabled;
    }

    public boolean isFollowLock() {
        return followLock;
    }

    public boolean isGrib_chart_mode() {
        return grib_chart_mode;
    }

    public boolean isHeadUp() {
        return headUp;
    }

    public boolean isInstruments_course_enabled() {
        return instruments_course_enabled;
    }

    public boolean isInstruments_current_track_enabled() {
        return instruments_current_track_enabled;
    }

    public boolean isInstruments_cursor_data_enabled() {
        return instruments_cursor_data_enabled;
    }

    public boolean isInstruments_dbt_enabled() {
        return instruments_dbt_enabled;
    }

    public boolean isInstruments_heading_enabled() {
        return instruments_heading_enabled;
    }

    public boolean isInstruments_mark_data_enabled() {
        return instruments_mark_data_enabled;
    }

    public boolean isInstruments_route_data_enabled() {
        return instruments_route_data_enabled;
    }

    public boolean isInstruments_speed_enabled() {
        return instruments_speed_enabled;
    }

    public boolean isInstruments_weatherstation_aws_data_enabled() {
        return instruments_weatherstation_aws_data_enabled;
    }

    public boolean isInstruments_weatherstation_wid_data_enabled() {
        return instruments_weatherstation_wid_data_enabled;
    }

    public boolean isInstruments_wind_direction_enabled() {
        return instruments_wind_direction_enabled;
    }

    public boolean isInstruments_wind_speed_enabled() {
        return instruments_wind_speed_enabled;
    }

    public boolean isMob_enabled() {
        return mob_enabled;
    }

    public boolean isNmeaConnectionOn() {
        return nmeaConnectionOn;
    }

    public boolean isNmeaOnOff() {
        return nmeaOnOff;
    }

    public boolean isOldChartsRemoved() {
        return oldChartsRemoved;
    }

    public boolean isRoute_activated() {
        return route_activated;
    }

    public boolean isRalteroSendToSlave() {
        return ralteroSendToSlave;
    }

    public boolean isShow_track() {
        return show_track;
    }

    public boolean isUseNmeaForAis() {
        return useNmeaForAis;
    }

    public boolean isUseNmeaForDbt() {
        return useNmeaForDbt;
    }

    public boolean isUseNmeaForHeading() {
        return useNmeaForHeading;
    }

    public boolean isUseNmeaForPos() {
        return useNmeaForPos;
    }

    public boolean isUse_gps_enabled() {
        return use_gps_enabled;
    }

    public boolean isUse_gps_in_background_enabled() {
        return use_gps_in_background_enabled;
    }

    public void setActive_target_mmsi(int active_target_mmsi) {
        this.active_target_mmsi = active_target_mmsi;
    }

    public void setAisHistoryTargets(AISTarget[] aisTargetHistory) {
        Gson gson = new Gson();
        // Serializes the whole array to one JSON string under "AIS_Target", replacing any earlier
        // history; a null array becomes the JSON text "null", which getAisHistoryTargets parses
        // back to null.
        prefsEditor.putString("AIS_Target", gson.toJson(aisTargetHistory));
        // commit writes synchronously and its boolean result is not checked.
        prefsEditor.commit();
    }

    public void setAis_internet_ais_enabled(boolean ais_internet_ais_enabled) {
        this.ais_internet_ais_enabled = ais_internet_ais_enabled;
    }

    public void setAis_show_aton_enabled(boolean ais_show_aton_enabled) {
        this.ais_show_aton_enabled = ais_show_aton_enabled;
    }

    public void setAis_station_name_enabled(boolean ais_station_name_enabled) {
        this.ais_station_name_enabled = ais_station_name_enabled;
    }

    public void setAis_target_name_enabled(boolean ais_target_name_enabled) {
        this.ais_target_name_enabled = ais_target_name_enabled;
    }

    public void setAis_target_vector_enabled(boolean ais_target_vector_enabled) {
        this.ais_target_vector_enabled = ais_target_vector_enabled;
    }

    public void setAntenna_position_bow(double antenna_position_bow) {
        // Inclusive range 0 to 500: 600 or -1 is dropped and the previous offset kept, while NaN
        // fails both comparisons and is stored.
        if ((antenna_position_bow < 0) || (antenna_position_bow > 500)) {
            return; // ignore
        }
        this.antenna_position_bow = antenna_position_bow;
    }

    public void setAntenna_position_port(double antenna_position_port) {
        if ((antenna_position_port < 0) || (antenna_position_port > 500)) {
            return; // ignore
        }
        this.antenna_position_port = antenna_position_port;
    }

    public void setAntenna_position_starboard(double antenna_position_starboard) {
        if ((antenna_position_starboard < 0) || (antenna_position_starboard > 500)) {
            return; // ignore
        }
        this.antenna_position_starboard = antenna_position_starboard;
    }

    public void setAntenna_position_stern(double antenna_position_stern) {
        if ((antenna_position_stern < 0) || (antenna_position_stern > 500)) {
            return; // ignore
        }
        this.antenna_position_stern = antenna_position_stern;
    }

    public void setApp_initiated(boolean app_initiated) {
        this.app_initiated = app_initiated;
    }

    public void setAssetsAlreadyCopied(boolean assetsAlreadyCopied) {
        this.assetsAlreadyCopied = assetsAlreadyCopied;
    }

    public void setAssetsAlreadyVersionCopied(int assetsAlreadyVersionCopied) {
        this.assetsAlreadyVersionCopied = assetsAlreadyVersionCopied;
    }

    public void setAssetsVersionToCopy(int assetsVersionToCopy) {
        this.assetsVersionToCopy = assetsVersionToCopy;
    }

    public void setBoat_setting_speed(double boat_setting_speed) {
        // Zero and negatives become 0.0, so -3.5 is stored as 0.0; NaN is not caught by the
        // comparison and is stored as is.
        if (boat_setting_speed <= 0.0) boat_setting_speed = 0.0;
        this.boat_setting_speed = boat_setting_speed;
    }

    public void setChart_bouy_text_enabled(boolean chart_bouy_text_enabled) {
        this.chart_bouy_text_enabled = chart_bouy_text_enabled;
    }

    public void setChart_buildings_enabled(boolean chart_buildings_enabled) {
        this.chart_buildings_enabled = chart_buildings_enabled;
    }

    public void setChart_deep_soundings_enabled(boolean chart_deep_soundings_enabled) {
        this.chart_deep_soundings_enabled = chart_deep_soundings_enabled;
    }

    public void setChart_lights_enabled(boolean chart_lights_enabled) {
        this.chart_lights_enabled = chart_lights_enabled;
    }

    public void setChart_marks_enabled(boolean chart_marks_enabled) {
        this.chart_marks_enabled = chart_marks_enabled;
    }

    public void setChart_seabed_text_enabled(boolean chart_seabed_text_enabled) {
        this.chart_seabed_text_enabled = chart_seabed_text_enabled;
    }

    public void setChart_soundings_enabled(boolean chart_soundings_enabled) {
        this.chart_soundings_enabled = chart_soundings_enabled;
    }

    public void setChart_text_enabled(boolean chart_text_enabled) {
        this.chart_text_enabled = chart_text_enabled;
    }

    public void setChart_tides_enabled(boolean chart_tides_enabled) {
        this.chart_tides_enabled = chart_tides_enabled;
    }

    public void setChart_underwater_cables_enabled(boolean chart_underwater_cables_enabled) {
        this.chart_underwater_cables_enabled = chart_underwater_cables_enabled;
    }

    /**
     * The parameter and field are the stern-crossing distance, read back by
     * getCpaCrossingMaxDistance.
     */
    public void setCpaCrossingMaxDistance(double cpaMaxSterncrossingDistance) {
        this.cpaMaxSterncrossingDistance = cpaMaxSterncrossingDistance;
    }

    public void setCpaEnabled(boolean cpaEnabled) {
        this.cpaEnabled = cpaEnabled;
    }

    public void setCpaMaxBowcrossingDistance(double cpaMaxBowcrossingDistance) {
        this.cpaMaxBowcrossingDistance = cpaMaxBowcrossingDistance;
    }

    public void setCpaMaxDistance(double cpaMaxDistance) {
        this.cpaMaxDistance = cpaMaxDistance;
    }

    public void setEdit_route_chart_mode(boolean editRoute) {
        this.edit_route_chart_mode = editRoute;
    }

    public void setErbl_activated(boolean erbl_activated) {
        this.erbl_activated = erbl_activated;
    }

    public void setExternalStorageEnabled(boolean externalStorageEnabled) {
        this.externalStorageEnabled = externalStorageEnabled;
    }

    public void setFBUserName(String fbUserName) {
        // Written straight to the preferences file through the shared editor and committed at
        // once; needs the Context constructor.
        prefsEditor.putString("FBUserName", fbUserName);
        prefsEditor.commit();
    }

    public void setFbId(String FBId) {
        // Same path as setFBUserName, under the key "FBid" that getFbId reads.
        prefsEditor.putString("FBid", FBId);
        prefsEditor.commit();
    }

    public void setFollowLock(boolean followLock) {
        this.followLock = followLock;
    }

    public void setGrib_chart_mode(boolean grib_chart_mode) {
        this.grib_chart_mode = grib_chart_mode;
    }

    public void setHeadUp(boolean headUp) {
        this.headUp = headUp;
    }

    public void setInstruments_course_enabled(boolean instruments_course_enabled) {
        this.instruments_course_enabled = instruments_course_enabled;
    }

    public void setInstruments_current_track_enabled(boolean instruments_current_track_enabled) {
        this.instruments_current_track_enabled = instruments_current_track_enabled;
    }

    public void setInstruments_cursor_data_enabled(boolean instruments_cursor_data_enabled) {
        this.instruments_cursor_data_enabled = instruments_cursor_data_enabled;
    }

    public void setInstruments_dbt_enabled(boolean instruments_dbt_enabled) {
        this.instruments_dbt_enabled = instruments_dbt_enabled;
    }

    public void setInstruments_heading_enabled(boolean instruments_heading_enabled) {
        this.instruments_heading_enabled = instruments_heading_enabled;
    }

    public void setInstruments_mark_data_enabled(boolean instruments_mark_data_enabled) {
        this.instruments_mark_data_enabled = instruments_mark_data_enabled;
    }

    public void setInstruments_route_data_enabled(boolean instruments_route_data_enabled) {
        this.instruments_route_data_enabled = instruments_route_data_enabled;
    }

    public void setInstruments_speed_enabled(boolean instruments_speed_enabled) {
        this.instruments_speed_enabled = instruments_speed_enabled;
    }

    public void setInstruments_weatherstation_aws_data_enabled(boolean instruments_weatherstation_aws_data_enabled) {
        this.instruments_weatherstation_aws_data_enabled = instruments_weatherstation_aws_data_enabled;
    }

    public void setInstruments_weatherstation_wid_data_enabled(boolean instruments_weatherstation_wid_data_enabled) {
        this.instruments_weatherstation_wid_data_enabled = instruments_weatherstation_wid_data_enabled;
    }

    public void setInstruments_wind_direction_enabled(boolean instruments_wind_direction_enabled) {
        this.instruments_wind_direction_enabled = instruments_wind_direction_enabled;
    }

    public void setInstruments_wind_speed_enabled(boolean instruments_wind_speed_enabled) {
        this.instruments_wind_speed_enabled = instruments_wind_speed_enabled;
    }

    public void setLocation(Location location) {
        // location must be non-null; only latitude and longitude are kept, so any other data the
        // Location carries is not stored.
        this.shipLastLatitude = location.getLatitude();
        this.shipLastLongitude = location.getLongitude();
    }

    public void setMobLocation(Location mobLocation) {
        // Null clears the position by writing the 9999.0 marker to both coordinates.
        if (mobLocation == null) {
            this.newMobLatitude = 9999.0;
            this.newMobLongitude = 9999.0;
        } else {
            this.newMobLatitude = mobLocation.getLatitude();
            this.newMobLongitude = mobLocation.getLongitude();
        }
    }

    public void setMob_enabled(boolean mob_enabled) {
        this.mob_enabled = mob_enabled;
    }

    /**
     * These raw setters skip the null handling of setMobLocation, so writing 9999.0 to the
     * latitude here also makes getMobLocation return null.
     */
    public void setNewMobLatitude(double newMobLatitude) {
        this.newMobLatitude = newMobLatitude;
    }

    public void setNewMobLongitude(double newMobLongitude) {
        this.newMobLongitude = newMobLongitude;
    }

    public void setNmeaConnectionOn(boolean nmeaConnectionOn) {
        this.nmeaConnectionOn = nmeaConnectionOn;
    }

    public void setNmeaHost(String nmeaHost) {
        this.nmeaHost = nmeaHost;
    }

    public void setNmeaOnOff(boolean nmeaOnOff) {
        this.nmeaOnOff = nmeaOnOff;
    }

    public void setNmeaPassword(String nmeaPassword) {
        this.nmeaPassword = nmeaPassword;
    }

    public void setNmeaPort(String nmeaPort) {
        this.nmeaPort = nmeaPort;
    }

    public void setNmeaSettingList(List<NmeaSetting> nmeaSettingList) {
        this.nmeaSettingList = nmeaSettingList;
    }

    public void setNmeaUser(String nmeaUser) {
        this.nmeaUser = nmeaUser;
    }

    public void setOldChartsRemoved(boolean oldChartsRemoved) {
        this.oldChartsRemoved = oldChartsRemoved;
    }

    public void setOwn_ship_mmsi(int own_ship_mmsi) {
        this.own_ship_mmsi = own_ship_mmsi;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRange_rings_number_of_rings(int range_rings_number_of_rings) {
        // Out-of-range counts such as 150 or -1 are ignored rather than clamped, leaving the old
        // count.
        if ((range_rings_number_of_rings < 0) || (range_rings_number_of_rings > 100)) {
            return;
        }
        this.range_rings_number_of_rings = range_rings_number_of_rings;
    }

    public void setRange_rings_range(double range_rings_range) {
        // Same rule for the range: 0 to 100 inclusive is accepted, anything else keeps the old
        // value.
        if ((range_rings_range < 0) || (range_rings_range > 100)) {
            return;
        }
        this.range_rings_range = range_rings_range;
    }

    public void setRoute_activated(boolean route_activated) {
        this.route_activated = route_activated;
    }

    public void setScale_in_degrees_per_pixel(double scale_in_degrees_per_pixel) {
        this.scale_in_degrees_per_pixel = scale_in_degrees_per_pixel;
    }

    public void setRalteroSendToSlave(boolean ralteroSendToSlave) {
        this.ralteroSendToSlave = ralteroSendToSlave;
    }

    public void setSelected_chart_appearance(int selected_chart_appearance) {
        this.selected_chart_appearance = selected_chart_appearance;
    }

    public void setSelected_light_state(int selected_light_state) {
        this.selected_light_state = selected_light_state;
    }

    public void setSelected_safety_contour(int selected_safety_contour) {
        this.selected_safety_contour = selected_safety_contour;
    }

    public void setSelected_speed_vector(int selected_speed_vector) {
        this.selected_speed_vector = selected_speed_vector;
    }

    public void setSelected_unit_depth(int selected_unit_depth) {
        this.selected_unit_depth = selected_unit_depth;
    }

    public void setSelected_unit_position(int selected_unit_position) {
        this.selected_unit_position = selected_unit_position;
    }

    public void setSelected_unit_wind(int selected_unit_wind) {
        this.selected_unit_wind = selected_unit_wind;
    }

    public void setShipLastLatitude(double shipLastLatitude) {
        this.shipLastLatitude = shipLastLatitude;
    }

    public void setShipLastLongitude(double shipLastLongitude) {
        this.shipLastLongitude = shipLastLongitude;
    }

    public void setShow_track(boolean show_track) {
        this.show_track = show_track;
    }

    public void setShowingGroup(String group) {
        // Commits immediately; the stored group is what getShowingGroup returns.
        prefsEditor.putString("show_type", group);
        prefsEditor.commit();
    }

    public void setSymbol_number_of_marks(int symbol_number_of_marks) {
        // Caps at 500, so 800 becomes 500; there is no lower bound, so a negative count is stored.
        if (symbol_number_of_marks > 500) {
            symbol_number_of_marks = 500;
        }
        this.symbol_number_of_marks = symbol_number_of_marks;
    }

    public void setSymbol_time_on_mark(int symbol_time_on_mark) {
        // Zero and negatives become 1, so the stored time is always at least 1.
        if (symbol_time_on_mark <= 0) {
            symbol_time_on_mark = 1;
        }
        this.symbol_time_on_mark = symbol_time_on_mark;
    }

    public void setTermsOfConditionAgreeTimestamp(Long termsOfConditionAgreeTimestamp) {
        this.termsOfConditionAgreeTimestamp = termsOfConditionAgreeTimestamp;
    }

    public void setUseNmeaForAis(boolean useNmeaForAis) {
        this.useNmeaForAis = useNmeaForAis;
    }

    public void setUseNmeaForDbt(boolean useNmeaForDbt) {
        this.useNmeaForDbt = useNmeaForDbt;
    }

    public void setUseNmeaForHeading(boolean useNmeaForHeading) {
        this.useNmeaForHeading = useNmeaForHeading;
    }

    public void setUseNmeaForPos(boolean useNmeaForPos) {
        this.useNmeaForPos = useNmeaForPos;
    }

    public void setUse_gps_enabled(boolean use_gps_enabled) {
        this.use_gps_enabled = use_gps_enabled;
    }

    public void setUse_gps_in_background_enabled(boolean use_gps_in_background_enabled) {
        this.use_gps_in_background_enabled = use_gps_in_background_enabled;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    // Default values for a settings object without preferences; 9999.0 marks an unset MOB position
    public Settings() {
        scale_in_degrees_per_pixel = 3e-05;
        // The Context constructor sets none of these CPA, position, MOB, antenna or ring values.
        cpaEnabled = true;
        cpaMaxDistance = 2.0;
        cpaMaxBowcrossingDistance = 0.6;
        cpaMaxSterncrossingDistance = 0.3;
        shipLastLatitude = 59.32136;
        shipLastLongitude = 18.16705;
        newMobLatitude = 9999.0;
        newMobLongitude = 9999.0;
        antenna_position_bow = 11.0;
        antenna_position_stern = 1.0;
        antenna_position_port = 2.0;
        antenna_position_starboard = 2.0;
        range_rings_number_of_rings = 0;
        range_rings_range = 1.0;
    }

    /**
     * Opens the preferences file and keeps a single editor for all later writes; the lint warning
     * is suppressed because commit happens in the setters, not here. Apart from the scale, fields
     * keep their initializers or Java defaults, so ship position, MOB latitude and the CPA
     * distances start at 0.0.
     */
    @SuppressLint("CommitPrefEdits")
    public Settings(Context context) {
        scale_in_degrees_per_pixel = 3e-05;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = mPrefs.edit();
        ralteroSendToSlave = false;
    }

    /**
     * Reads the JSON written by setAisHistoryTargets; needs mPrefs, so it works only on objects
     * built with a Context.
     */
    public AISTarget[] getAisHistoryTargets() {
        Gson gson = new Gson();
        // The empty-string default marks a missing key, and then null is returned rather than an
        // empty array.
        String json = mPrefs.getString("AIS_Target", "");
        if (json.equals("")) {
            return null;
        } else {
            // Gson rebuilds the AISTarget objects from the stored text; text that is not valid
            // JSON makes fromJson throw JsonSyntaxException.
            return gson.fromJson(json, AISTarget[].class);
        }
    }
}
