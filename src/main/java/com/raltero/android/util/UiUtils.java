/*
 * Static helpers over the application instance: keyboard and alert dialogs, environment-dependent
 * service URLs, device and app details, display density math, a persistent device id and hex
 * message digests. Most methods read resources or the main activity through
 * RalteRoApplication.getInstance(), so they need the application to be running.
 */
package com.raltero.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.DeviceId;
import com.raltero.android.storage.DatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class UiUtils
{
    /**
     * Any NullPointerException here, such as from a null activity, is swallowed, so the call then
     * does nothing.
     */
    public static void hideKeyboard(Activity activity, IBinder token)
    {
        try
        {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch(NullPointerException npe)
        {
            // Ignore
        }
    }

    /**
     * Looks up this package's info through the main activity and returns an empty string if the
     * package is not found.
     */
    public static String getAppVersionName()
    {
    	
    	try {
    	    PackageInfo pInfo = RalteRoApplication.getInstance().getMainActivity().getPackageManager().getPackageInfo(RalteRoApplication.getInstance().getMainActivity().getPackageName(), 0);
    	    return pInfo.versionName;
    	    
    	} catch (PackageManager.NameNotFoundException e) {
    	}
    	return "";
    }

    /**
     * Chooses the production or debug URL resource by isProduction; the sign-in and Facebook
     * getters below follow the same rule.
     */
    public static String getCreateAccountBaseUrl()
    {
    	if(UiUtils.isProduction())
    		return RalteRoApplication.getInstance().getString(R.string.create_account_base_url_prod);
    	else
    		return RalteRoApplication.getInstance().getString(R.string.create_account_base_url_debug);
    }

    public static String getDeviceModel()
    {
    	String manufacturer = Build.MANUFACTURER;
    	String model = Build.MODEL;
    	return manufacturer + " " + model;
    }


    public static String getSigninBaseUrl()
    {
    	if(UiUtils.isProduction())
    		return RalteRoApplication.getInstance().getString(R.string.signin_user_base_url_prod);
    	else
    		return RalteRoApplication.getInstance().getString(R.string.signin_user_base_url_debug);
    }

    public static String getFacebookSigninBaseUrl()
    {
    	if(UiUtils.isProduction())
    		return RalteRoApplication.getInstance().getString(R.string.signin_user_facebook_base_url_prod);
    	else
    		return RalteRoApplication.getInstance().getString(R.string.signin_user_facebook_base_url_debug);
    }

    /**
     * Always returns the production v2 URL; no debug variant is chosen here.
     */
    public static String getVerifyPurchaseBaseUrl()
    {
    	return RalteRoApplication.getInstance().getString(R.string.verify_purchase_base_url_prod_v2);
    }

    public static boolean isProduction()
    {
    	// Boolean.parseBoolean is true only for "true" in any letter case. Any other resource text
    	// means non-production, so the debug URLs are used.
    	return Boolean.parseBoolean(RalteRoApplication.getInstance().getString(R.string.env_prod));
    }

    public static boolean isSimulation()
    {
    	return Boolean.parseBoolean(RalteRoApplication.getInstance().getString(R.string.simulation));
    }

    public static float dpToPx(float dp) {
    	// ppi
    	final float densityPi = RalteRoApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
    	// Example: at 320 dpi the factor is 320 / 160 = 2, so 10 dp gives 20 px. Float division
    	// keeps fractional factors, such as 1.5 at 240 dpi.
    	return dp * (densityPi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float metersPerSecToKnots(float metersPerSecond) {
    	// The factor is a string resource parsed on every call; text that is not a float makes
    	// parseFloat throw NumberFormatException.
    	return Float.parseFloat(RalteRoApplication.getInstance().getString(R.string.sog_meters_per_sec_to_knots)) * metersPerSecond;
    }

    public static double getScreenDensity() {
    	return RalteRoApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
    }

    /** Display density factor (1.0 at 160 dpi) for the chart engine's symbol sizes. */
    public static double getDisplayScale() {
    	return getScreenDensity() / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static String getOsVersion() {
    	return Build.VERSION.RELEASE;
    }

    public static String getLanguage() {
    	return Locale.getDefault().getLanguage();
    }

    /**
     * The first call generates a random UUID and stores it under "device_id". Later calls return
     * the stored value, so the id stays the same for as long as that stored object is kept.
     */
    public static String getDeviceId(Context context)
    {
    	// Check cache first.
    	DeviceId deviceId = DatabaseHelper.getInstance().readObject("device_id", DeviceId.class);

    	
    	if(deviceId == null)
    	{
        	String uniqueDeviceId = UUID.randomUUID().toString();
        	deviceId = new DeviceId(uniqueDeviceId);
        	DatabaseHelper.getInstance().writeObject(deviceId, "device_id");    		
    	}

    	return deviceId.getId();
    }
    
    /**
     * Hashes the UTF-8 bytes of text with the named algorithm and returns lowercase hex, two
     * digits per byte. If the algorithm is unknown, the input text itself is returned unhashed.
     */
    public static String digest(String text, String algorithm)
    {
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance(algorithm); // create an instance of the algorithm passed
            digest.reset(); // reset the accumulated digest
            byte[] input = digest.digest(text.getBytes("UTF-8")); // encode the string as UTF-8 and digest the bytes
            StringBuffer buff = new StringBuffer();
            // append each byte as two hex digits.
            for (int i = 0; i < input.length; i++)
            {
                // Adding 256 forces three hex digits, so substring(1) keeps a leading zero. Byte 5
                // gives 261, "105", then "05"; byte -1 masks to 255, gives 511, "1ff", then "ff".
                buff.append(Integer.toString((input[i] & 0xff) + 256, 16).substring(1));
            }
            return buff.toString();
        }
        catch (NoSuchAlgorithmException ne)
        {
            ne.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return text;
    }

	/**
	 * Non-cancelable, so the OK button is the only way to close it.
	 */
	public static void showTitledAlert(final Context context, final int title,
			final int msg)
	{
		new AlertDialog.Builder(context)
		.setMessage(msg)
		.setCancelable(false)
		.setTitle(title)
		.setIcon(R.drawable.ic_launcher)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		}).create()
		.show();
	}

	public static void showAlert(Context context, int msg)
	{

		new AlertDialog.Builder(context).setMessage(msg)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		}).create().show();
	}

	/**
	 * The No listener is empty: either button closes the dialog through the builder's default
	 * dismissal, and only Yes runs the caller's listener.
	 */
	public static void showConfirmDialog(final Context context,
			final int title, final int msg, final DialogInterface.OnClickListener yesListener)
	{
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setIcon(R.drawable.ic_launcher)
		.setMessage(msg)
		.setPositiveButton(android.R.string.yes, yesListener)
		.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//Do nothing
					}
				}).show();
	}
	
	/**
	 * Like showConfirmDialog, but the caller also supplies the No handler.
	 */
	public static void showDualConfirmDialog(final Context context,
			final int title, final int msg, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener)
	{
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setIcon(R.drawable.ic_launcher)
		.setMessage(msg)
		.setPositiveButton(android.R.string.yes, yesListener)
		.setNegativeButton(android.R.string.no,noListener).show();
	}

	public static String getFreeLicenseId(Context context)
	{
		return "com.raltero.license.free";
	}

	public static String getInAppStoreName()
	{
		return "AND-IN-APP";
	}

}
