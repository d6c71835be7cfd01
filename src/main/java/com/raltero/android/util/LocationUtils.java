/*
 * Wraps the fused location provider and the location settings check to send high-accuracy
 * locations to one LocationListener. It also offers static helpers that format coordinates as
 * text, parse them back, and compute distances and bearings in nautical miles.
 * startLocationUpdates first checks the device settings, and only on success with fine location
 * permission does it register the callback, which stores each result and forwards it to the
 * listener. Coordinate formatting switches between decimal degrees and degrees with decimal
 * minutes, following the unit position selected in the application settings.
 */
package com.raltero.android.util;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

public class LocationUtils {

    private static final String TAG = "LocationUtils";

    /**
     * Constant used in the location settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 0x1;

    private FusedLocationProviderClient fusedLocationClient;

    private LocationCallback locationCallback;

    /**
     * Overwritten by the location callback on each result, together with lastUpdateTime, the local
     * time of that result in the default locale's time format.
     */
    private Location lastLocation;

    private String lastUpdateTime;

    private LocationListener locationListener;

    private LocationRequest locationRequest;

    private LocationSettingsRequest settingsRequest;

    private SettingsClient settingsClient;

    private Context context;

    /**
     * The order matters: buildSettingsRequest reads locationRequest, so createLocationRequest must
     * run first. No updates start here; call startLocationUpdates for that.
     */
    public LocationUtils(Context context, LocationListener locationListener) {
        this.context = context;
        this.locationListener = locationListener;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context);
        settingsClient = LocationServices.getSettingsClient(this.context);
        createLocationRequest();
        createLocationCallback();
        buildSettingsRequest();
    }

    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        // Stores the location before notifying the listener, so lastLocation already holds the new
        // value while the listener runs. Only the last location of each batch is kept and
        // forwarded.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                locationListener.onLocationChanged(lastLocation);
            }
        };
    }

    /**
     * Sets up the location request.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // An interval of 0 asks for updates as often as the provider can supply them, while the
        // fastest interval of 1000 ms limits delivery to about one per second.
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Asynchronous: this returns at once and the outcome arrives in the listeners below. When the
     * user accepts the settings dialog, this method does not itself go on to request updates.
     */
    private void checkLocationSettings() {
        settingsClient
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(TAG, "All location settings are satisfied.");

                        // Without fine location permission nothing is requested and nothing is
                        // reported, so updates never begin. Looper.myLooper() is the looper of the
                        // thread running this success listener, and location results are delivered
                        // on that thread.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            fusedLocationClient.requestLocationUpdates(locationRequest,
                                    locationCallback,
                                    Looper.myLooper());
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Assumes the task failed with an ApiException. Status codes other than
                        // the two cases handled below are ignored without logging.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // startResolutionForResult needs an Activity, so the dialog is
                                    // opened from the main activity, and the user's answer returns
                                    // there with REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(RalteRoApplication.getInstance().getMainActivity(), REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);
                                Toast.makeText(RalteRoApplication.getInstance().getMainActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    public void stopLocationUpdates() {
        if (locationCallback == null) return;
        fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });
    }

    public void startLocationUpdates() {
        // Only starts the settings check; whether updates begin depends on its outcome and on
        // permission.
        checkLocationSettings();
    }

    public static Location createLocation(double lat, double lon) {
        // Only latitude and longitude are set, under the provider name "custom"; time, accuracy
        // and altitude keep their defaults.
        Location location = new Location("custom");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @NonNull
    public static String formatLatitude(Context context, double lat, boolean hemisphereAfter) {
        // Any unit position other than 0 selects degrees with decimal minutes, and 0 selects
        // decimal degrees. The setting is read on every call, so a change takes effect
        // immediately.
        if (RalteRoApplication.getInstance().getSettings().getSelected_unit_position() != 0) {
            return formatLatitudeDms(context, lat, hemisphereAfter);
        } else {
            return formatLatitudeDecimal(lat, hemisphereAfter);
        }
    }

    @NonNull
    public static String formatLongitude(Context context, double lon, boolean hemisphereAfter) {
        if (RalteRoApplication.getInstance().getSettings().getSelected_unit_position() != 0) {
            return formatLongitudeDms(context, lon, hemisphereAfter);
        } else {
            return formatLongitudeDecimal(context, lon, hemisphereAfter);
        }
    }

    @NonNull
    private static String formatLatitudeDms(Context context, double lat, boolean hemisphereAfter) {
        // Example: 5.5 becomes "5:30.00000", then "5°30.000", then "N 05°30.000", or "05°30.000N"
        // when hemisphereAfter is set.
        String latText = Location.convert(lat, Location.FORMAT_MINUTES).replaceFirst(":", context.getString(R.string.degree_symbol));
        // The minutes are rounded to three decimals here, and any leading minus sign stays in
        // front of the degrees for the hemisphere check below.
        latText = formatDms(context, latText);
        if (latText.startsWith("-")) {
            latText = latText.replaceFirst("-", "");
            // Negative latitude is South
            if (latText.indexOf(context.getString(R.string.degree_symbol)) == 1) {
                // A degree symbol at index 1 means a one-digit degree value, which gets one
                // leading zero so latitude degrees have two digits.
                latText = "0" + latText;
            }
            if (!hemisphereAfter) {
                latText = "S " + latText;
            } else {
                latText = latText + "S";
            }
        } else {
            // Positive latitude is North
            if (latText.indexOf(context.getString(R.string.degree_symbol)) == 1) {
                latText = "0" + latText;
            }
            if (!hemisphereAfter) {
                latText = "N " + latText;
            } else {
                latText = latText + "N";
            }
        }
        return latText;
    }

    @NonNull
    public static Double parseCoordinate(String text, boolean isLon) throws ParseException {

        // Expects a hemisphere letter, one space, then degrees, a degree sign and decimal minutes;
        // turning dots into commas first accepts either separator. Tracing "N 15°12.345": degrees
        // 15, minutes 12.345, 12.345 / 60 = 0.20575, giving 15.20575, or -15.20575 with "S". Any
        // other shape throws ParseException with offset 1.
        text = text.replace(".", ",");
        String[] split = text.split(" ");
		if (split.length != 2) {
			throw new ParseException("The format is incorrect", 1);
		}


        boolean isMinus = false;
		// Only the exact upper-case letters are accepted. W for longitude and S for latitude make
		// the result negative.
		if (isLon) {
			if (split[0].equals("E") || split[0].equals("W")) {
                if (split[0].equals("W")) {
                    isMinus = true;
                }
			} else {
				throw new ParseException("The format is incorrect", 1);
			}
		} else {
			if (split[0].equals("S") || split[0].equals("N")) {
                if (split[0].equals("S")) {
                    isMinus = true;
                }
			} else {
				throw new ParseException("The format is incorrect", 1);
			}
		}

		// split[1] is like 15°12,345
		int degreePos = split[1].indexOf("°");
		if (degreePos >= 0) {
			String degrees = split[1].trim().substring(0, degreePos);
			int commaPos = split[1].indexOf(",");
			if (commaPos >= 0) {
				String minutesInt = split[1].trim().substring(degreePos + 1, commaPos);
				String minutesDec = split[1].trim().substring(commaPos + 1, split[1].trim().length());
				double d1 = Double.valueOf(degrees);
				// Converts minutes into a fraction of a degree. Non-numeric degrees or minutes
				// make Double.valueOf throw NumberFormatException, not ParseException.
				double d2 = Double.valueOf(minutesInt + "." + minutesDec) / 60;

                double result = d1 + d2;
				return isMinus ? -1 * result : result;

			} else {
				throw new ParseException("The format is incorrect", 1);
			}
		} else {
			throw new ParseException("The format is incorrect", 1);
		}
	}

    @NonNull
    private static String formatLongitudeDms(Context context, double lon, boolean hemisphereAfter) {
        String lonText = Location.convert(lon, Location.FORMAT_MINUTES).replaceFirst(":", context.getString(R.string.degree_symbol));
        lonText = formatDms(context, lonText);
        if (lonText.startsWith("-")) {
            lonText = lonText.replaceFirst("-", "");
            // Negative longitude is West
            while (lonText.indexOf(context.getString(R.string.degree_symbol)) < 3) {
                // Left-pads with zeros until the degree symbol sits at index 3, giving three-digit
                // longitude degrees: 5°30.000 becomes 005°30.000.
                lonText = "0" + lonText;
            }
            if (!hemisphereAfter) {
                lonText = "W " + lonText;
            } else {
                lonText = lonText + "W";
            }
        } else {
            // Positive longitude is East
            while (lonText.indexOf(context.getString(R.string.degree_symbol)) < 3) {
                lonText = "0" + lonText;
            }
            if (!hemisphereAfter) {
                lonText = "E " + lonText;
            } else {
                lonText = lonText + "E";
            }
        }
        return lonText;
    }

    @NonNull
    private static String formatLatitudeDecimal(double lat, boolean hemisphereAfter) {
        String latText;
        // Gives at least two integer digits and exactly five decimals, using the default locale's
        // decimal separator. For example, 5.5 gives 05.50000, and -5.5 gives -05.50000 before the
        // sign is removed.
        DecimalFormat format = new DecimalFormat("00.00000");
        latText = format.format(lat);
        if (lat < 0) {
            // Negative latitude is South
            latText = latText.replaceFirst("[\u2212-]", "");
            if (!hemisphereAfter) {
                latText = "S " + latText;
            } else {
                latText = latText + "S";
            }
        } else {
            // Positive latitude is North
            if (!hemisphereAfter) {
                latText = "N " + latText;
            } else {
                latText = latText + "N";
            }
        }
        return latText;
    }

	@NonNull
    private static String formatLongitudeDecimal(Context context, double lon, boolean hemisphereAfter) {
        String lonText;
        // Three integer digits for longitude: 12.25 gives 012.25000.
        DecimalFormat format = new DecimalFormat("000.00000");
        lonText = format.format(lon);
        if (lon < 0) {
            // Negative longitude is West
            lonText = lonText.replaceFirst("[\u2212-]", "");
            if (!hemisphereAfter) {
                lonText = "W " + lonText;
            } else {
                lonText = lonText + "W";
            }
        } else {
            // Positive longitude is East
            if (!hemisphereAfter) {
                lonText = "E " + lonText;
            } else {
                lonText = lonText + "E";
            }
        }
        return lonText;
    }

    public static float[] distanceAndBearing(double lat1, double lon1, double lat2, double lon2) {
        // Three slots are needed so distanceBetween also writes the final bearing, and that final
        // bearing is the one returned. Meters are divided by 1852, and the bearing, given from
        // -180 to 180, is mapped into 0 to 360: -90 becomes (-90 + 360) % 360 = 270, while 45
        // stays 45.
        float[] distanceAndBearing = new float[3];
        // distanceAndBearing[0] = distance
        // distanceAndBearing[1] = startBearing
        // distanceAndBearing[2] = finalBearing
        Location.distanceBetween(lat1, lon1, lat2, lon2, distanceAndBearing);
        // Distance in nautical miles, angle 0 - 360 degree clockwise North = 0
        return new float[]{distanceAndBearing[0] / 1852, (distanceAndBearing[2] + 360) % 360};
    }

    /**
     * Rounds the minutes of a degrees-minutes string to three decimals.
     */
    private static String formatDms(Context context, String str) {
        //39°11,924′ S
        //033°04,261′ W
        str = str.replaceAll(",", ".");
        // Location.convert formats with the default locale and may write a comma, so commas become
        // dots before Double.valueOf reads the minutes. Index 1 after the split is the minutes
        // part. String.format also follows the default locale, so the rounded minutes can come out
        // with a comma again; for example, 5°30.00000 gives 5°30.000.
        String[] latAndLongDec = str.split(context.getString(R.string.degree_symbol));
        return latAndLongDec[0] + context.getString(R.string.degree_symbol) + String.format("%.3f", Double.valueOf(latAndLongDec[1]));
    }

    public static String[] formatDistanceBearing(double lat, double lon, double currentLat, double currentLon) {
        // The distance gets two decimals and an M suffix. The bearing is the final bearing of the
        // path from (lat, lon) to the current position, truncated and zero-padded to three digits:
        // 5.5 nautical miles at 45.7° gives "5.50M" and "045°".
        float[] distanceBearing = LocationUtils.distanceAndBearing(lat, lon, currentLat, currentLon);
        return new String[]{String.format("%.2f", distanceBearing[0]) + "M", String.format("%03d", (int) distanceBearing[1]) + RalteRoApplication.getInstance().getString(R.string.degree_symbol)};
    }

    public static float distanceNauticalMiles(Location location, Location currentLocation) {
        // Same meters-to-nautical-miles conversion as distanceAndBearing, but returns only the
        // distance; 3704 m gives 2.0.
        float[] distanceAndBearing = new float[3];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), distanceAndBearing);
        return distanceAndBearing[0] / 1852;
    }
}
