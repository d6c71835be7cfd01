/*
 * Sends blocking HTTP or HTTPS requests and turns the responses into objects with one Gson
 * instance. request picks the transport by the address prefix, decodes the body bytes to a string,
 * then either returns that string as is (when klass is null) or parses it into klass. httpsRequest
 * and httpRequest run the same steps: open the connection, set the method, write postData as a
 * JSON body for anything but GET, check for a 2xx status and read the whole body.
 * isNetworkAvailable checks connectivity through the application's ConnectivityManager.
 */
package com.raltero.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpHelper {

	/**
	 * Built once in the constructor, so its date format applies to every parseJson and toJson call
	 * on this helper.
	 */
	private Gson gson;

	public HttpHelper(String dateFormat) {
		gson = new GsonBuilder().setDateFormat(dateFormat).create();
	}

	public <T> T request(String address, String postData, String method, Class<T> klass) {

		String result;

		if (address.startsWith("https")) {
			// new String(byte[]) decodes with the platform default charset.
			result = new String(httpsRequest(address, postData, null, method));
		} else {
			result = new String(httpRequest(address, postData, null, method));
		}

		// A null class means the caller wants the raw body; passThrough hands back the string
		// under an unchecked cast.
		if (klass == null) {
			return passThrough(result);
		}

		return parseJson(result, klass);
	}

	/**
	 * Execute a request query and return value
	 * 
	 * @param address
	 *            url of request
	 * @param postData
	 *            data to post
	 * @param headerData
	 *            not used
	 * @param method
	 *            'GET' or 'POST'
	 * @return response body, or null on failure
	 */
	public byte[] httpsRequest(String address, String postData, Hashtable<String, String> headerData,
			String method) {

		URL url;
		HttpsURLConnection urlConnection = null, con = null;
		byte[] buf = null;

		try {

			url = new URL(address);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod(method);
			SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			urlConnection.setSSLSocketFactory(sslsocketfactory);

			InputStream in;

			// Every method other than GET takes this branch, and the branch then sets POST
			// whatever method was passed in.
			if (method == "GET") {
				in = urlConnection.getInputStream();
			} else { // POST
				con = urlConnection;
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setDoInput(true);
				// The 5000 ms connect timeout is set only on this branch; GET keeps the
				// connection's default.
				con.setConnectTimeout(5000);

				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// setDoOutput and the request property must be set before connect(), because
				// HttpURLConnection rejects them once connected.
				con.connect();

				OutputStream out = con.getOutputStream();
				OutputStreamWriter outw = new OutputStreamWriter(out);
				BufferedWriter bw = new BufferedWriter(outw);

				bw.write(postData);
				bw.flush();
				// Closing the writer also closes the request body stream, and that ends the upload
				// before the response is read.
				bw.close();

				in = con.getInputStream();
			}

			// For status 400 and above, getInputStream has already thrown, and the catch below
			// then leaves buf null. This check also turns any other non-2xx code, such as 304,
			// into null.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode < 200 || responseCode >= 300)
				return null;

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			int read;
			// The body is read one byte at a time until end of stream (-1) and held entirely in
			// memory.
			while ((read = in.read()) != -1) {
				os.write(read);
			}
			buf = os.toByteArray();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// The exception is printed and swallowed, so any failure shows to the caller only as a
			// null result.
			e.printStackTrace();
		} finally {
			// This runs on the early null return too, so the connection is released on every path.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return buf;
	}

	/**
	 * Parse a json string into an object of the given class
	 */
	public <T> T parseJson(String result, Class<T> klass) {
		return gson.fromJson(result, klass);
	}

	/**
	 * Serialize an object of the given class to json
	 */
	public <T> String toJson(T obj, Class<T> klass) {
		return gson.toJson(obj, klass);
	}

	/**
	 * Check for network connectivity
	 */
	public boolean isNetworkAvailable() {

		// A missing connectivity service counts as no network.
		ConnectivityManager conMgr = (ConnectivityManager) RalteRoApplication.getInstance().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		if (conMgr == null) {
			return false;
		}

		NetworkInfo wifiNetInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		boolean result = true;

		// The result is true only when an active network exists, Wi-Fi or mobile reports
		// available, and the active network is connected or connecting. Otherwise a toast is
		// shown, so the caller must be on a thread with a Looper.
		if (conMgr.getActiveNetworkInfo() != null
				&& ((wifiNetInfo != null && wifiNetInfo.isAvailable()) || (mobileNetInfo != null && mobileNetInfo.isAvailable()))) {
			result = conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
		} else {
			result = false;
			Toast.makeText(RalteRoApplication.getInstance(), R.string.global__lbl__no_network_connection,
					Toast.LENGTH_LONG).show();
		}
		return result;
	}

	/**
	 * Execute a request query and return value
	 * 
	 * @param address
	 *            url of request
	 * @param postData
	 *            data to post
	 * @param headerData
	 *            not used
	 * @param method
	 *            'GET' or 'POST'
	 * @return response body, or null on failure
	 */
	public byte[] httpRequest(String address, String postData, Hashtable<String, String> headerData,
			String method) {

		URL url;
		HttpURLConnection urlConnection = null, con = null;
		byte[] buf = null;

		try {

			url = new URL(address);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Same sequence as httpsRequest, minus the SSL socket factory step.
			urlConnection.setRequestMethod(method);

			InputStream in;

			if (method == "GET") {
				in = urlConnection.getInputStream();
			} else { // POST
				con = urlConnection;
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setConnectTimeout(5000);

				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				con.connect();

				OutputStream out = con.getOutputStream();
				OutputStreamWriter outw = new OutputStreamWriter(out);
				BufferedWriter bw = new BufferedWriter(outw);

				bw.write(postData);
				bw.flush();
				bw.close();

				in = con.getInputStream();
			}

			int responseCode = urlConnection.getResponseCode();
			if (responseCode < 200 || responseCode >= 300)
				return null;

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			int read;
			while ((read = in.read()) != -1) {
				os.write(read);
			}
			buf = os.toByteArray();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return buf;
	}

	/**
	 * Return the raw response string unparsed
	 */
	public <T> T passThrough(String result) {
		// The cast is unchecked; if T is not String, the ClassCastException surfaces where the
		// caller assigns the result.
		return (T) result;
	}
}
