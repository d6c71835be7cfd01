/*
 * Holds the app-wide state of a chart navigation app as one Application instance, reachable
 * through getInstance, and passes UI requests on to the main activity. Marks, routes, tracks,
 * products and settings are loaded lazily from DatabaseHelper under fixed keys and cached in
 * fields. Changes to them run under a fair read-write lock and are written back after each change.
 * AIS targets, atons, weather stations and friends are only swapped in memory. Most mutators use
 * the cached fields directly, so the matching getter must have loaded them first. Panels open in
 * the activity's left drawer through openFragment, and chart downloads are tracked per product in
 * a map of ChartDownloader objects.
 */
package com.raltero.android;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.data.storage.GribTable;
import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.data.storage.TrackTable;
import com.raltero.android.fragment.ActivityListFragment;
import com.raltero.android.fragment.AtonInfoFragment;
import com.raltero.android.fragment.AutoRouteFragment;
import com.raltero.android.fragment.GribInfoFragment;
import com.raltero.android.fragment.GribListFragment;
import com.raltero.android.fragment.MarkInfoFragment;
import com.raltero.android.fragment.MarkListFragment;
import com.raltero.android.fragment.MobInfoFragment;
import com.raltero.android.fragment.NmeaSettingFragment;
import com.raltero.android.fragment.OwnVesselFragment;
import com.raltero.android.fragment.PolarInfoFragment;
import com.raltero.android.fragment.RouteInfoFragment;
import com.raltero.android.fragment.RouteListFragment;
import com.raltero.android.fragment.RouteWayPointsFragment;
import com.raltero.android.fragment.SearchMenuFragment;
import com.raltero.android.fragment.SettingsFragment;
import com.raltero.android.fragment.TrackInfoFragment;
import com.raltero.android.fragment.VesselInfoFragment;
import com.raltero.android.fragment.WayPointInfoFragment;
import com.raltero.android.fragment.WeatherStationInfoFragment;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.ActionSelector;
import com.raltero.android.model.Aton;
import com.raltero.android.model.FacebookFriends;
import com.raltero.android.model.Grib;
import com.raltero.android.model.Mark;
import com.raltero.android.model.MarkList;
import com.raltero.android.model.NmeaSetting;
import com.raltero.android.model.Polar;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteList;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Settings;
import com.raltero.android.model.Track;
import com.raltero.android.model.TrackList;
import com.raltero.android.model.TrackPosition;
import com.raltero.android.model.WeatherStation;
import com.raltero.android.util.ChartDownloader;
import com.raltero.android.util.ChartInstaller;
import com.raltero.android.util.ChartPackageAliases;
import com.raltero.android.util.DelegatingExceptionHandler;
import com.raltero.android.util.DownloadDialog;
import com.raltero.android.util.IDownloadNotifier;
import com.raltero.android.util.InstallStatus;
import com.raltero.android.util.LocationUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RalteRoApplication extends Application {
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getCursorLongitude() {
		return cursorLongitude;
	}

	public void setCursorLongitude(double cursorLongitude) {
		this.cursorLongitude = cursorLongitude;
	}

	public Rect getMapRect() {
		return mapRect;
	}

	public void setMapRect(Rect mapRect) {
		this.mapRect = mapRect;
	}

	/**
	 * Announces a chart change to any registered receiver, with the main group as an int extra;
	 * setProducts always passes 0.
	 */
	public void broadcastChartUpdated(int mainGroup) {
		Intent intent = new Intent();
		intent.setAction("intent_data_chart_updated");
		intent.putExtra("intent_data_extra_chart_updated",
				mainGroup);
		sendBroadcast(intent);
	}

	/**
	 * Callbacks for completion and for a loaded product list, held in the public listener field.
	 */
	public interface AppListener {
		public void onCompleted();

		public void onProductsLoaded(Products products);
	}

	/**
	 * Fair read-write lock created in onCreate that guards the cached collections and arrays;
	 * readers share it, and each mutator holds the write lock around both its change and its
	 * database write.
	 */
	private ReentrantReadWriteLock lock;

	/**
	 * Set at the start of onCreate, so getInstance returns null until the application has been
	 * created.
	 */
	private static RalteRoApplication _instance;

	public static RalteRoApplication getInstance() {
		return _instance;
	}

	private MainActivity mainActivity;

	private double cursorLatitude;
	private double cursorLongitude;
	private double scaleInDegreesPerPixel;
	private boolean inBackground;
	private double longitude;
	private double latitude;
	private Rect mapRect;
	private WeatherStation[] weatherStations;
	/**
	 * Set by setWeatherStations to the first station that passes the distance test, or to null
	 * after one fails it.
	 */
	private WeatherStation nearestWeatherStation;

	private Settings settings;

	private MarkList marks;

	private Products products;

	private TrackList tracks;

	private RouteList routes;

	private Aton[] atons;
	private AISTarget[] aisTargets;
	private FacebookFriends facebookFriends;
	/**
	 * Active downloads keyed by Product, so lookups depend on Product's equals and hashCode; an
	 * entry stays until removeDownloader drops it.
	 */
	private Map<Product, ChartDownloader> productDownloaders;

	public AppListener listener;

	/**
	 * Returns the shared array reference read under the lock, not a copy.
	 */
	public Aton[] getAtons() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			return atons;
		} finally {
			readLock.unlock();
		}
	}

	public void refreshDrawer() {
		mainActivity.resetViews();
	}

	/**
	 * Loads the "marks" object on first use and falls back to an empty MarkList when nothing is
	 * stored; addMark, renameMark, selectMark, deleteMark and showMarkEditor read the field
	 * directly, so this must have run before them.
	 */
	public MarkList getMarks() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			if (marks == null) {
				marks = DatabaseHelper.getInstance().readObject("marks",
						MarkList.class);
				if (marks == null)
					marks = new MarkList();
			}
			return marks;
		} finally {
			readLock.unlock();
		}
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Applies each migration step whose target is above the stored version, in ascending order, so
	 * old settings collect every later default; versions 8 and 12 have no step. For example,
	 * version 6 runs the steps for 7, 9, 10, 11 and 13. Version 13 returns at once, and a version
	 * above 13 matches no step and is not rewritten.
	 */
	private void upgradeSettings(Settings settings) {
		int version = settings.getVersion();
		if (version == 13) {
			return;
		}

		if (version < 1)
			settings.setUse_gps_enabled(true);

		if (version < 2) {
			settings.setInstruments_course_enabled(true);
			settings.setInstruments_speed_enabled(true);
			settings.setInstruments_mark_data_enabled(true);
		}

		if (version < 3) {
			settings.setInstruments_route_data_enabled(true);
		}

		if (version < 4) {
			settings.setInstruments_current_track_enabled(true);
		}

		if (version < 5) {
			settings.setInstruments_cursor_data_enabled(true);
		}

		if (version < 6) {
			settings.setSelected_speed_vector(2);
		}

		if (version < 7) {
			settings.setAis_target_name_enabled(true);
			settings.setAis_target_vector_enabled(true);
			settings.setAis_station_name_enabled(true);
		}

		if (version < 9) {
			// Speed vector 0, 1 and 2 map to a time on mark of 10, 30 and 60; any other value
			// keeps the existing time.
			switch (settings.getSelected_speed_vector()) {
			case 0:
				settings.setSymbol_time_on_mark(10);
				break;
			case 1:
				settings.setSymbol_time_on_mark(30);
				break;
			case 2:
				settings.setSymbol_time_on_mark(60);
			}
			settings.setSymbol_number_of_marks(6);

			settings.setAssetsAlreadyCopied(false);
		}

		// Both branches run before the legacy fields are blanked below, so the migrated connection
		// copies the old flags first; a null or empty host or port adds nothing to the list and
		// switches NMEA off instead.
		if (version < 10) {
			// OLD PREFS
			if (settings.getNmeaHost() == null
					|| settings.getNmeaHost().equals("")
					|| settings.getNmeaPort() == null
					|| settings.getNmeaPort().equals("")) {
				settings.setNmeaOnOff(false);
			} else {
				// move the old single connection into the connection list
				NmeaSetting nmeaSetMigrated = new NmeaSetting();
				nmeaSetMigrated.setConnected(settings.isNmeaConnectionOn());
				nmeaSetMigrated.setHostname(settings.getNmeaHost());
				nmeaSetMigrated.setPort(settings.getNmeaPort());
				nmeaSetMigrated.setUsePositionData(settings
						.isUseNmeaForPos());
				nmeaSetMigrated.setUseAisData(settings.isUseNmeaForAis());
				nmeaSetMigrated
						.setUseHeadingData(settings.isUseNmeaForHeading());
				nmeaSetMigrated.setName("Nmea Connection 1");
				nmeaSetMigrated.setUseSoundingsData(settings.isUseNmeaForDbt());
				nmeaSetMigrated.setType(NmeaSetting.NMEA_TYPE.TCP);
				settings.getNmeaSettingList().add(nmeaSetMigrated);
			}

			// reset old settings
			settings.setNmeaConnectionOn(false);
			settings.setNmeaHost("");
			settings.setNmeaPort("");
			settings.setUseNmeaForPos(false);
			settings.setUseNmeaForHeading(false);
			settings.setUseNmeaForDbt(false);
		}
		// Connections saved before types existed get TCP, the type the version 10 migration also
		// assigns.
		if (version < 11) {
			for (NmeaSetting set : settings.getNmeaSettingList()) {
				if (set.getType() == null) {
					set.setType(NmeaSetting.NMEA_TYPE.TCP);
				}
			}
		}

		
		// Turns VDO use off on every saved connection.
		if (version < 13) {
			
			for (NmeaSetting set : settings.getNmeaSettingList()) {
				if (set.isUseVDOData()) {
					set.setUseVDOData(false);
				}
			}	
		}
		
		// Storing version 13 and writing the settings makes the next getSettings call stop at the
		// early check; it also makes the argument the cached instance.
		if (version < 13) {
			settings.setVersion(13);
			this.settings = settings;
			DatabaseHelper.getInstance().writeObject(this.settings, "settings");

		}

	}

	public boolean hasNavtools1() {
		if (isProductActive("com.raltero.navtools1")) {
			return true;
		}
		if (isProductActive("com.raltero.premium")) {
			return true;
		}
		return false;
	}

	public boolean hasNavtools2() {
		if (isProductActive("com.raltero.navtools2")) {
			return true;
		}
		if (isProductActive("com.raltero.premium")) {
			return true;
		}
		return false;
	}

	/**
	 * Pilot is unlocked only by its own product; unlike most feature checks here, the premium
	 * bundle does not grant it.
	 */
	public boolean hasPilot() {
		if (isProductActive("com.raltero.pilot")) {
			return true;
		}
		return false;
	}

	public void refreshMapLayers() {
		mainActivity.resetInstrumentsValues();
		mainActivity.hideCursor();
	}

	public boolean hasPremiumBundle() {
		return isProductActive("com.raltero.premium");
	}

	public boolean hasNavtools3() {
		if (isProductActive("com.raltero.navtools3")) {
			return true;
		}
		if (isProductActive("com.raltero.premium")) {
			return true;
		}
		return false;
	}

	public boolean hasInternetAis() {
		if (isProductActive("com.raltero.internet_ais")) {
			return true;
		}
		if (isProductActive("com.raltero.premium")) {
			return true;
		}
		return false;
	}

	public boolean hasWeather() {
		if (isProductActive("com.raltero.weather")) {
			return true;
		}
		if (isProductActive("com.raltero.premium")) {
			return true;
		}
		return false;
	}

	/**
	 * Pro, like pilot, is unlocked only by its own product id.
	 */
	public boolean hasPro() {
		if (isProductActive("com.raltero.pro")) {
			return true;
		}
		return false;
	}
	
	public boolean hasPremium() {
		if (isProductActive("com.raltero.premium")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Detaches the notifier from an existing downloader and keeps the downloader in the map; a
	 * product without a downloader is ignored. The put stores the same object back.
	 */
	public void resetDownloader(Product product)
	{
		ChartDownloader chartDownloader = productDownloaders.get(product);
		if( chartDownloader == null)
			return;
		
		chartDownloader.setNotifier(null);
		productDownloaders.put(product, chartDownloader);		
	}
	
	public void removeDownloader( Product product)
	{
		productDownloaders.remove(product);			
	}
	

	/**
	 * Allows at most one downloader per product: if one already exists nothing starts and false is
	 * returned, and resumeDownload is the way to attach a new notifier to it.
	 */
	public boolean startDownload(Product product, IDownloadNotifier notifier) {
		ChartDownloader chartDownloader = productDownloaders.get(product);
		if (chartDownloader != null) {
			return false;
		}

		chartDownloader = new ChartDownloader();
		chartDownloader.setNotifier(notifier);
		chartDownloader.startDownload(product);

		productDownloaders.put(product, chartDownloader);
		return true;
	}

	/**
	 * Attaches a new notifier to an existing downloader without starting it again; returns false
	 * when no downloader is in the map for the product.
	 */
	public boolean resumeDownload(Product product, IDownloadNotifier notifier) {
		ChartDownloader chartDownloader = productDownloaders.get(product);
		if (chartDownloader == null) {
			return false;
		}

		chartDownloader.setNotifier(notifier);

		productDownloaders.put(product, chartDownloader);
		return true;
	}

	/**
	 * A download reported as SUCCESS is replaced by the installer's status for the product, so the
	 * result reflects the install step once the download is done; no downloader gives
	 * NOT_INITIATED.
	 */
	public InstallStatus getDownloadStatus(Product product) {
		ChartDownloader chartDownloader = productDownloaders.get(product);
		if (chartDownloader == null) {
			return InstallStatus.NOT_INITIATED;
		}
		InstallStatus status = chartDownloader.getStatus();
		if (status == InstallStatus.SUCCESS) {
			ChartInstaller installer = ChartInstaller.getInstaller();
			status = installer.getStatus(product);
		}
		return status;
	}

	/**
	 * Returns -1 when no downloader exists, so callers can tell a download that never started from
	 * any progress value.
	 */
	public double getDownloadProgress(Product product) {
		ChartDownloader chartDownloader = productDownloaders.get(product);
		if (chartDownloader == null) {
			return -1;
		}
		return chartDownloader.getProgress();
	}

	public boolean isAlwaysAllowed() {
		return true;
	}

	public boolean isDefaultAllowed() {
		return true;
	}

	/**
	 * Synchronized on the application as well as holding the read lock, so two threads never load
	 * "product_list" at the same time; a missing entry gives an empty Products.
	 */
	public synchronized Products getProducts() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			if (products == null) {
				products = DatabaseHelper.getInstance().readObject(
						"product_list", Products.class);
				if (products == null)
					products = new Products();
			}
			return products;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * A failed read or a missing entry gives new settings at version 0, which upgradeSettings then
	 * fills with defaults and writes back as version 13. upgradeSettings runs on every call but
	 * returns at once when the version is 13.
	 */
	public Settings getSettings() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			if (settings == null) {
				try {
					settings = DatabaseHelper.getInstance().readObject(
							"settings", Settings.class);
				} catch (Exception ex) {
					// Broken settings!
					settings = new Settings();
					settings.setVersion(0);
				}
				if (settings == null) {
					settings = new Settings();
					settings.setVersion(0);
				}
			}

			upgradeSettings(settings);

			return settings;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Reports whether the chart layer is currently drawing.
	 */
	public boolean isConnected()
	{
	
		return mainActivity.getChartLayer().isDrawing();
	}
	
	
	public RouteList getRoutes() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			if (routes == null) {
				routes = DatabaseHelper.getInstance().readObject("routes",
						RouteList.class);
				if (routes == null)
					routes = new RouteList();
			}
			return routes;
		} finally {
			readLock.unlock();
		}
	}

	public TrackList getTracks() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			if (tracks == null) {
				tracks = DatabaseHelper.getInstance().readObject("tracks",
						TrackList.class);
				if (tracks == null)
					tracks = new TrackList();
			}
			return tracks;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * The first press records the current location as the man-overboard position, enables the mode
	 * and saves it; later presses open the man-overboard panel. Both paths then center the chart
	 * on the stored position, which is skipped when no location was known. Uses the settings field
	 * directly, so getSettings must have run.
	 */
	public void toggleManOverboard() {
		mainActivity.closeDrawer();
		if (settings.isMob_enabled()) {
			openFragment(new MobInfoFragment(), null, false);
		} else {
			Location loc = getMainActivity().getLocation();
			settings.setMob_enabled(true);
			settings.setMobLocation(loc);
			saveSettings(settings);
			getMainActivity().refreshTopBar();
		}

		Location mobLocation = settings.getMobLocation();
		if (mobLocation != null) {
			centerMap(mobLocation.getLatitude(), mobLocation.getLongitude());
		}
	}

	/**
	 * Centers only when a location is known, but opens the own vessel panel either way.
	 */
	public void showCurrentPosition() {
		mainActivity.closeDrawer();
		Location location = getMainActivity().getLocation();
		if (location != null) {
			centerMap(location.getLatitude(), location.getLongitude());

		}
		openFragment(new OwnVesselFragment(), null, false);
	}

	/**
	 * The list opens as the root panel, and the current route's info is pushed on the back stack,
	 * so going back returns to the list.
	 */
	public void showRoutes() {
		mainActivity.closeDrawer();
		openFragment(new RouteListFragment(), null, false);
		if (getRoutes().getCurrentRoute() != null) {
			openFragment(new RouteInfoFragment(), getRoutes().getCurrentRoute(),
					true);
		}
	}

	public void showSeaMarks() {
		mainActivity.closeDrawer();
		openFragment(new SearchMenuFragment(), null, false);
	}

	public void showAisList() {
		mainActivity.closeDrawer();
		openFragment(new SettingsFragment(), null, false);
	}

	public void refreshMarkers() {
		mainActivity.startAisUpdates();
	}

	/**
	 * Connections are always torn down first and reconnected only when NMEA is switched on in
	 * settings.
	 */
	public void refreshNavigation() {
		mainActivity.resetNmeaConnections();
		if (getSettings().isNmeaOnOff()) {
			mainActivity.connectNmeaSources();
		}
	}

	public void refreshMapView() {
		mainActivity.centerOnVessel();
	}

	/**
	 * Reads the products field without loading it, so every feature check returns false until
	 * getProducts or setProducts has filled it. The first product with a matching id decides, and
	 * an unknown id gives false.
	 */
	private boolean isProductActive(String productId) {
		if (products != null) {
			for (Product product : products.getProducts()) {
				if (product.getProductId().equals(productId)) {
					return product.isActive();
				}
			}
		}
		return false;
	}

	/**
	 * Appends and persists the mark, then selects it (which writes the list again) and refreshes
	 * the drawer and the mark instrument outside the lock.
	 */
	public void addMark(Mark mark) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			marks.getMarkList().add(mark);
			DatabaseHelper.getInstance().writeObject(marks, "marks");
		} finally {
			writeLock.unlock();
		}
		selectMark(mark);
		mainActivity.closeDrawerAndRefresh();
		mainActivity.updateMarkInstrument(mark);
	}

	public FacebookFriends getFacebookFriends() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			return facebookFriends;
		} finally {
			readLock.unlock();
		}
	}

	public void moveCursor(int x, int y) {
		mainActivity.moveCursor(x, y);
	}

	/**
	 * Drops every product whose id is in identifiers, using the iterator so that removal during
	 * the loop is allowed, then persists the list.
	 */
	public void removeProducts(List<String> identifiers) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			Iterator<Product> iterator = products.getProducts().iterator();
			while (iterator.hasNext()) {
				Product next = iterator.next();
				if (identifiers.contains(next.getProductId())) {
					iterator.remove();
				}
			}
			DatabaseHelper.getInstance().writeObject(products, "product_list");
		} finally {
			writeLock.unlock();
		}

	}

	/**
	 * Removing and then adding replaces the entry equal to product and moves it to the end of the
	 * list; if no entry matches, the product is simply appended.
	 */
	public void updateProduct(Product product) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			List<Product> prs = products.getProducts();
			prs.remove(product);
			prs.add(product);
			DatabaseHelper.getInstance().writeObject(products, "product_list");
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Only a mark found in the list is renamed and saved; the drawer refreshes either way.
	 */
	public void renameMark(Mark mark, String name) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			int prevIndex = marks.getMarkList().indexOf(mark);
			if (prevIndex != -1) {
				mark.setName(name);
				marks.getMarkList().set(prevIndex, mark);
				DatabaseHelper.getInstance().writeObject(marks, "marks");
			}
		} finally {
			writeLock.unlock();
		}
		mainActivity.closeDrawerAndRefresh();
	}

	/**
	 * The new id is one more than the id of the last mark in list order: ids 3, 7, 5 give 6, and
	 * an empty list gives 1.
	 */
	public int nextMarkId() {
		int lastId = 0;
		if (getMarks().getMarkList().size() > 0)
			lastId = marks.getMarkList()
					.get(marks.getMarkList().size() - 1).getId();

		return lastId + 1;
	}

	public void setChartTidesEnabled(boolean enabled) {
		Settings settings = getSettings();
		settings.setChart_tides_enabled(enabled);
		saveSettings(settings);
	}

	/**
	 * Only stations with both aws and wid set are checked against the chart centre. The first one whose
	 * scaled distance is below 50 is chosen and shown: 0.5 scales to 30 and qualifies, 0.9 scales
	 * to 54 and does not. A null array returns early and leaves the stored stations unchanged.
	 */
	public void setWeatherStations(WeatherStation[] weatherStations) {
		if (weatherStations == null) {
			return;
		}

		for (WeatherStation weatherStation : weatherStations) {
			if (weatherStation.getAws() != null
					&& weatherStation.getWid() != null) {

				double[] result = ChartLibrary.GetDISTandBRGLoxodromBase(
						weatherStation.getPos().getLat(), weatherStation
								.getPos().getLon(), RalteRoApplication
								.getInstance().getLatitude(),
						RalteRoApplication.getInstance().getLongitude());

				// Is it within 50 miles from center?
				if ((result[0] * 60) < 50) {
					// The first weather station within 50 miles we
					// find will be selected
					nearestWeatherStation = weatherStation;
					RalteRoApplication.getInstance().getMainActivity()
							.showWeatherStation(nearestWeatherStation);
					break;
				} else {
					// A station that fails the distance test clears any choice left by an earlier
					// call, while stations lacking aws or wid leave it unchanged.
					nearestWeatherStation = null;
				}
			}
		}

		// Only the array assignment is under the write lock; the scan above runs without the lock
		// and measures from the application's stored latitude and longitude.
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			this.weatherStations = weatherStations;
		} finally {
			writeLock.unlock();
		}
	}

	public void setCursorLatitude(double cursorLatitude) {
		this.cursorLatitude = cursorLatitude;
	}

	/**
	 * Needs the tracks field loaded; the chart is redrawn only when tracks are shown, and nothing
	 * is persisted here.
	 */
	public void setCurrentTrack(Track track) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			tracks.setCurrentTrack(track);
		} finally {
			writeLock.unlock();
		}
		if (settings.isShow_track()) {
			mainActivity.getChartLayer().reloadAndRedraw();
		}
	}

	/**
	 * Builds "TRACK-" plus year, month and day, an underscore, then hour, minute and second.
	 * Month, hour, minute and second are zero-padded to two digits while the day is appended as
	 * is, so month 3, day 5 and 9:04:07 give the tail 035_090407.
	 */
	private String createTrackFileName() {
		Calendar calendar = Calendar.getInstance();
		String result = "TRACK-" + calendar.get(Calendar.YEAR)
				+ String.format("%02d", calendar.get(Calendar.MONTH) + 1)
				+ calendar.get(Calendar.DAY_OF_MONTH) + "_"
				+ String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
				+ String.format("%02d", calendar.get(Calendar.MINUTE))
				+ String.format("%02d", calendar.get(Calendar.SECOND));
		return result;
	}

	/**
	 * The current track is cloned so that renaming leaves it untouched, and the copy is stored in
	 * the track table; when there is no current track, nothing is saved.
	 */
	public void saveCurrentTrackAsFile() {
		Track gpsTrack = null;
		try {
			gpsTrack = tracks.getCurrentTrack();
			if(gpsTrack==null) return;
			Track newTrack = gpsTrack.clone();
			newTrack.setName(createTrackFileName());
			new TrackTable().insertTrack(newTrack);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public void saveTracks() {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			DatabaseHelper.getInstance().writeObject(tracks, "tracks");
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Extends the current track in memory, starting a new one when none exists. Calling getTracks
	 * here works because the holder of the write lock may also take the read lock. Nothing is
	 * written to the database, so saveTracks or saveState has to persist the track.
	 */
	public void addTrackPoint(Location location) {
		if (location == null)
			return;

		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			float distance = 0;
			Track track = getTracks().getCurrentTrack();
			if (track == null)
				track = new Track();

			int trackSize = track.getTrackPositions().size();
			// Distance accumulates the leg from the last position whenever the track holds one.
			// The first position starts it at 0.
			if (trackSize > 0) {
				TrackPosition last = track.getTrackPositions()
						.get(trackSize - 1);
				Location loc = LocationUtils.createLocation(last.getLat(),
						last.getLon());
				// Example: a track already at 2.0 nm plus a 0.3 nm leg stores 2.3.
				distance = track.getDistance()
						+ LocationUtils.distanceNauticalMiles(location, loc);
			}
			TrackPosition trackPosition = new TrackPosition();
			trackPosition.setLat(location.getLatitude());
			trackPosition.setLon(location.getLongitude());
			track.addTrackPosition(trackPosition);
			track.setDistance(distance);
			tracks.setCurrentTrack(track);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Persists the selection before redrawing the chart outside the lock.
	 */
	public void selectTrack(Track track) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			tracks.setSelectedTrack(track);
			DatabaseHelper.getInstance().writeObject(tracks, "tracks");
		} finally {
			writeLock.unlock();
		}
		mainActivity.getChartLayer().reloadAndRedraw();
	}

	/**
	 * Clears the selected flag on the previously selected mark, then flags this mark and records
	 * it as selected; a mark not in the list leaves no mark selected. The list is written back in
	 * both cases, but no UI refresh happens here.
	 */
	public void selectMark(Mark mark) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			Mark selectedMark = marks.getSelectedMark();
			if (selectedMark != null) {
				int prevIndex = marks.getMarkList().indexOf(selectedMark);
				if (prevIndex != -1) {
					selectedMark.setSelected(false);
					marks.getMarkList().set(prevIndex, selectedMark);
				}
			}
			int prevIndex = marks.getMarkList().indexOf(mark);
			if (prevIndex != -1) {
				mark.setSelected(true);
				marks.getMarkList().set(prevIndex, mark);
				marks.setSelectedMark(mark);
			} else {
				marks.setSelectedMark(null);
			}
			DatabaseHelper.getInstance().writeObject(marks, "marks");
		} finally {
			writeLock.unlock();
		}

	}

	/***
	 * Switches to grib mode and shows the grib list
	 * 
	 * @param ac
	 */

	public void showActionPanel(ActionSelector ac) {
		getMainActivity().enableGribMode();
		openFragment(new GribListFragment(), ac, true);

	}

	public void showActionSelector(ActionSelector ac) {
		openFragment(new ActivityListFragment(), ac, true);

	}

	public void showRouteEditor(Route route) {
		openFragment(new RouteInfoFragment(), route, true);
	}

	public void showRouteDetails(Route route) {
		openFragment(new RouteWayPointsFragment(), route, true);
	}

	public void showRouteWayPoints(Route route) {
		openFragment(new AutoRouteFragment(), route, true);
	}

	public void showAisTarget(AISTarget aisTarget) {
		openFragment(new VesselInfoFragment(), aisTarget, false);
		mainActivity.toggleDrawer();
	}

	public void showAton(Aton aton) {
		openFragment(new AtonInfoFragment(), aton, false);
		mainActivity.toggleDrawer();
	}

	public void showGrib(Grib grib) {
		openFragment(new GribInfoFragment(), grib, true);
	}

	public void showPolar(Polar polar) {
		openFragment(new PolarInfoFragment(), polar, true);
	}

	public void showWayPoint(Route currentRoute, RouteWayPoint routeWayPoint,
			boolean updateRoute) {
		WayPointInfoFragment fragment = new WayPointInfoFragment();
		fragment.setRoute(currentRoute);
		openFragment(fragment, routeWayPoint, updateRoute);
	}

	public void showTrack(Track track, boolean ownVesselTrack) {
		openFragment(new TrackInfoFragment(), track, ownVesselTrack);
	}

	/**
	 * Updates the mark instrument only for the selected mark, then opens the editor.
	 */
	public void showMark(Mark mark, boolean selectedMark) {
		if (selectedMark) {
			mainActivity.updateMarkInstrument(mark);
		}
		showMarkEditor(mark);
	}

	public void showSoundings(double[] geoPos) {
		mainActivity.showCursorInfo(geoPos);
	}

	public void showCursorValues(double[] values) {
		mainActivity.setCurrentData(values);
	}

	public void showWeatherStation(WeatherStation weatherStation) {
		openFragment(new WeatherStationInfoFragment(), weatherStation, false);
		mainActivity.toggleDrawer();
	}

	/**
	 * The list opens as the root panel, then info for the stored selected mark is pushed, falling
	 * back to the argument only when no mark is selected.
	 */
	public void showMarkEditor(Mark selectedMark) {

		openFragment(new MarkListFragment(), null, false);
		if (marks.getSelectedMark() != null) {
			openFragment(new MarkInfoFragment(), marks.getSelectedMark(), true);
		} else if (selectedMark != null) {
			openFragment(new MarkInfoFragment(), selectedMark, true);
		}
	}

	/**
	 * Unlike openFragment, this passes the setting as Serializable, always adds the panel to the
	 * back stack and leaves edit-route chart mode alone.
	 */
	public void showNmeaSetting(NmeaSetting set) {
		NmeaSettingFragment fragment = new NmeaSettingFragment();

		if (set != null) {
			Bundle args = new Bundle();
			args.putSerializable("selected_object", set);
			fragment.setArguments(args);
		}

		FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.left_drawer, fragment);
		ft.addToBackStack(null);
		ft.commit();

	}

	/**
	 * Every panel change turns off edit-route chart mode and saves settings, so settings must
	 * already be loaded. Without the back stack, the whole back stack is popped so the new panel
	 * becomes the root, and the drawer is toggled.
	 */
	private void openFragment(Fragment fr, Parcelable selectedObject,
			boolean addBackStack) {
		settings.setEdit_route_chart_mode(false);
		saveSettings(settings);
		if (selectedObject != null) {
			Bundle args = new Bundle();
			args.putParcelable("selected_object", selectedObject);
			fr.setArguments(args);
		}
		FragmentTransaction ft = mainActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.left_drawer, fr);
		if (addBackStack) {
			ft.addToBackStack(null);
		} else {
			mainActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mainActivity.toggleDrawer();
		}
		ft.commit();
	}

	/**
	 * When the mark is selected, the instrument and the selection are cleared before removal, so
	 * no selection points at a removed mark.
	 */
	public void deleteMark(Mark selectedMark) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			if (selectedMark.isSelected()) {
				mainActivity.updateMarkInstrument(null);
				marks.setSelectedMark(null);
			}
			marks.getMarkList().remove(selectedMark);
			DatabaseHelper.getInstance().writeObject(marks, "marks");
		} finally {
			writeLock.unlock();
		}
		mainActivity.closeDrawerAndRefresh();
	}

	/**
	 * Same rule as nextMarkId: the last route's id plus one, or 1 for an empty list.
	 */
	public int nextRouteId() {
		int lastId = 0;
		if (getRoutes().getRouteList().size() > 0)
			lastId = routes.getRouteList()
					.get(routes.getRouteList().size() - 1).getId();

		return lastId + 1;
	}

	/**
	 * A new route (isUpdated false) is stored as a clone with a fresh id, so later edits to the
	 * caller's object do not reach the stored one; an updated route is appended as given. A clone
	 * failure skips both the add and the save. Afterwards route following is turned off, and
	 * edit-route chart mode is on exactly when followDrawer is false, in which case the route also
	 * becomes current.
	 */
	public void addRoute(Route route, boolean isUpdated, boolean followDrawer) {

		Lock writeLock = lock.writeLock();
		writeLock.lock();

		try {
			if (!isUpdated) {
				route = route.clone();
				route.setId(nextRouteId());
				routes.getRouteList().add(route);
			} else {
				routes.getRouteList().add(route);
			}
			DatabaseHelper.getInstance().writeObject(routes, "routes");
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		} finally {
			writeLock.unlock();
		}

		Settings settings = getSettings();
		settings.setEdit_route_chart_mode(!followDrawer);
		settings.setRoute_activated(false);
		saveSettings(settings);

		if (!followDrawer) {
			setCurrentRoute(route);
		}

		mainActivity.closeDrawer();

	}

	/**
	 * Clears the current route whichever route is removed, then removes the route and persists the
	 * list.
	 */
	public void removeRoute(Route route) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			routes.setCurrentRoute(null);

			routes.getRouteList().remove(route);
			DatabaseHelper.getInstance().writeObject(routes, "routes");
		} finally {
			writeLock.unlock();
		}
		mainActivity.closeDrawerAndFollow();
	}

	public void renameRoute(Route route, String name) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			int prevIndex = routes.getRouteList().indexOf(route);
			if (prevIndex != -1) {
				route.setName(name);
				routes.getRouteList().set(prevIndex, route);
				DatabaseHelper.getInstance().writeObject(routes, "routes");
			}
		} finally {
			writeLock.unlock();
		}
		mainActivity.closeDrawerAndFollow();
	}

	/**
	 * Persists the new current route and relocks following; a null route also switches route
	 * following off, using the settings field, which must be loaded.
	 */
	public void setCurrentRoute(Route route) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			routes.setCurrentRoute(route);
			DatabaseHelper.getInstance().writeObject(routes, "routes");
		} finally {
			writeLock.unlock();
		}
		if (route == null) {
			// Deactivate following mode
			settings.setRoute_activated(false);
			saveSettings(settings);
		}
		mainActivity.lockFollowing();
	}

	/**
	 * Works on the current route, which must be set.
	 */
	public void removeWayPoint(RouteWayPoint routeWayPoint) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			routes.getCurrentRoute().getWpts().remove(routeWayPoint);
			DatabaseHelper.getInstance().writeObject(routes, "routes");
		} finally {
			writeLock.unlock();
		}
		mainActivity.closeDrawerAndFollow();
	}

	public void renameWayPoint(RouteWayPoint routeWayPoint, String name) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			int prevIndex = routes.getCurrentRoute().getWpts()
					.indexOf(routeWayPoint);
			if (prevIndex != -1) {
				routeWayPoint.setName(name);
				routes.getCurrentRoute().getWpts()
						.set(prevIndex, routeWayPoint);
				DatabaseHelper.getInstance().writeObject(routes, "routes");
			}
		} finally {
			writeLock.unlock();
		}
		mainActivity.closeDrawerAndFollow();
	}

	public void setActiveWaypoint(RouteWayPoint routeWayPoint) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			getRoutes().getCurrentRoute().setActiveWpt(routeWayPoint);
			DatabaseHelper.getInstance().writeObject(routes, "routes");
		} finally {
			writeLock.unlock();
		}
		mainActivity.lockFollowing();
	}

	/**
	 * moveChartTo takes longitude first, so the arguments are swapped here.
	 */
	public void centerMap(double latitude, double longitude) {
		mainActivity.moveChartTo(longitude, latitude);
	}

	public double getCursorLatitude() {
		return cursorLatitude;
	}

	public double getScaleInDegreesPerPixel() {
		return scaleInDegreesPerPixel;
	}

	public void setScaleInDegreesPerPixel(double scaleInDegreesPerPixel) {
		this.scaleInDegreesPerPixel = scaleInDegreesPerPixel;
	}

	public boolean isInBackground() {
		return inBackground;
	}

	public void setInBackground(boolean inBackground) {
		this.inBackground = inBackground;
	}

	/**
	 * Persists the follow lock, clears any manual follow offset and locks following before opening
	 * the own vessel panel.
	 */
	public void followOwnVessel() {
		Settings settings = getSettings();
		settings.setFollowLock(true);
		saveSettings(settings);
		mainActivity.getChartLayer().resetFollowOffset();
		mainActivity.lockFollowing();
		// The own vessel panel (follow lock, head up, GPS, track, NMEA) opens from this button.
		showCurrentPosition();
	}

	/**
	 * getTracks loads the tracks field first, so saveTracks never writes a list that was never
	 * loaded.
	 */
	public void saveState() {
		getTracks();
		saveTracks();
		saveSettings(getSettings());
	}

	/**
	 * Steps the active waypoint one place along the current route. Forward stops at the last
	 * waypoint, and backward stops at index 1, so with five waypoints index 1 stays 1 and index 4
	 * goes to 3. The route is then persisted and following relocked.
	 */
	public void moveActiveWaypoint(boolean forward) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			RouteWayPoint aw = getRoutes().getCurrentRoute().getActiveWpt();
			int index = routes.getCurrentRoute().getWpts().indexOf(aw);
			int size = routes.getCurrentRoute().getWpts().size();
			if (forward) {
				if (index < (size - 1))
					index++;
			} else {
				if (index > 1)
					index--;
			}
			routes.getCurrentRoute().setActiveWpt(
					routes.getCurrentRoute().getWpts().get(index));
			DatabaseHelper.getInstance().writeObject(routes, "routes");
		} finally {
			writeLock.unlock();
		}
		mainActivity.lockFollowing();
	}

	/**
	 * Pushes the panel onto the back stack; openFragment(Fragment) below makes it the root panel
	 * instead.
	 */
	public void showFragment(Fragment fragment) {
		openFragment(fragment, null, true);
	}

	public void openFragment(Fragment fragment) {
		openFragment(fragment, null, false);
	}

	public void saveRoutes() {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			DatabaseHelper.getInstance().writeObject(routes, "routes");
		} finally {
			writeLock.unlock();
		}
		mainActivity.lockFollowing();
	}

	/**
	 * Makes the given object the cached settings and persists it under "settings".
	 */
	public void saveSettings(Settings settings) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			this.settings = settings;
			DatabaseHelper.getInstance().writeObject(this.settings, "settings");
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Goes straight to the polar table, outside the lock.
	 */
	public void savePolar(Polar polar, String name) {
		PolarTable pt = new PolarTable();
		pt.updatePolar(polar, name);
	}

	public void saveGrib(Grib grib, String gribName) {
		GribTable gt = new GribTable();
		gt.updateGrib(grib, gribName);
	}

	/**
	 * Sets the instance and creates the downloader map and the fair lock before any other code in
	 * this class can use them. The delegating handler, which wraps the previous default handler,
	 * is installed only when the resource flag reads "true", ignoring case.
	 * ChartInstaller.getInstaller is requested once at startup.
	 */
	@Override
	public void onCreate() {
		_instance = this;
		if (Boolean.parseBoolean(getString(R.string.flag_enable_global_exception_handler))) {
			Thread.setDefaultUncaughtExceptionHandler(new DelegatingExceptionHandler(
					Thread.getDefaultUncaughtExceptionHandler()));
		}
		productDownloaders = new HashMap<Product, ChartDownloader>();
		lock = new ReentrantReadWriteLock(true);

		ChartInstaller.getInstaller();


		super.onCreate();
	}

	/**
	 * Merges a freshly fetched product list with the stored one and makes the result current.
	 * Stored ids that have an alias are renamed, and those with a URL are tagged PURCHASED. When
	 * the stored list has a user id, products are merged by id; otherwise the new list replaces
	 * the stored one outright.
	 */
	public void setProducts(Products products) {
		Products prev = DatabaseHelper.getInstance().readObject("product_list",
				Products.class);

		if (prev != null) {
			for (Product p : prev.getProducts()) {
				String aliasPackage = ChartPackageAliases.packageAliases.get(p
						.getProductId());
				if (aliasPackage != null) {
					p.setProductId(aliasPackage);

					if (p.getUrl() != null) {
						List<String> productTags = p.getTags();
						productTags.add("PURCHASED");
					}

				}
			}
		}

		// Stored products seed the map and new ids are added. An installed, unexpired product
		// whose URL changed is replaced by the new record, which inherits the path and groups and
		// is flagged for update. Any other known product keeps its stored record, refreshed with
		// the store fields of the new one. Example: stored A installed at u1, plus new A at u2 and
		// new B, gives the new A flagged ready to update, with B added.
		if (prev != null && prev.getUserId() != null) {
			List<Product> prevProducts = prev.getProducts();
			Map<String, Product> pMap = new HashMap<String, Product>();

			// Each stored product that is installed and already waiting for an update triggers a
			// chart-updated broadcast.
			for (Product p : prevProducts) {
				if (p.isReadyToUpdate() && p.isInstalled()) {
					broadcastChartUpdated(0);
				}
				pMap.put(p.getProductId(), p);
			}

			List<Product> actualProducts = products.getProducts();
			for (Product p : actualProducts) {
				Product prevP = pMap.get(p.getProductId());
				if (prevP == null) {
					pMap.put(p.getProductId(), p);
				} else {
					if (prevP.isInstalled() && prevP.isExpired() == false
							&& !prevP.getUrl().equals(p.getUrl())) {
						broadcastChartUpdated(0);
						// Dropping the old downloader lets startDownload begin a fresh one for the
						// new URL.
						removeDownloader(p);
						p.setReadyToUpdate(true);
						p.setInstalled(true);
						p.setDownloaded(true);
						p.setDownloadedPath(prevP.getDownloadedPath());
						p.setMainGroup(prevP.getMainGroup());
						p.setProductGroup(prevP.getProductGroup());
						pMap.put(p.getProductId(), p);
					} else {
						prevP.setReadyToUpdate(p.isReadyToUpdate());
						prevP.setTags(p.getTags());
						prevP.setExpireDate(p.getExpireDate());
						prevP.setUrl(p.getUrl());
						prevP.setInAppPurchaseId(p.getInAppPurchaseId());
						prevP.setExpireState(p.getExpireState());
						prevP.setPurchaseState(p.getPurchaseState());
						prevP.setPrice(p.getPrice());
						prevP.setProductDetails(p.getProductDetails());
						prevP.setOfferToken(p.getOfferToken());
						prevP.setMainGroup(p.getMainGroup());
						prevP.setProductGroup(p.getProductGroup());
						prevP.setSpecialChartGroup(p.getSpecialChartGroup());
						prevP.setSpecialChartSubGroup(p
								.getSpecialChartSubGroup());
					}

				}
			}

			// The list comes from HashMap values, so its order follows neither input.
			actualProducts = new ArrayList<Product>(pMap.values());
			products.setProducts(actualProducts);
			// The username and password carry over from the stored list.
			products.setUsername(prev.getUsername());
			products.setPassword(prev.getPassword());
			this.products = products;
		} else {
			this.products = products;
		}

		// After persisting, AIS updates and the chart library are restarted and the chart is
		// centered on the vessel before the world chart check.
		DatabaseHelper.getInstance().writeObject(this.products, "product_list");

		mainActivity.startAisUpdates();
		mainActivity.initChartLibrary();
		mainActivity.centerOnVessel();
		for (Product p : this.products.getProducts()) {
			if (p.getProductId().equals("com.raltero.chart.world")
					&& p.isInstalled() == false) {
				// The download starts on the UI thread because it builds and shows a dialog there.
				RalteRoApplication.getInstance().getMainActivity()
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DownloadDialog dialog = new DownloadDialog(
										RalteRoApplication.getInstance()
												.getMainActivity());
								startDownload(p, dialog.notifier);
								dialog.show();
							}
						});
			}
		}
		// Billing subscriptions are queried last, with the merged list.
		mainActivity.queryBillingSubscriptions(this.products);
	}

	/**
	 * Replaces the array reference under the write lock; no copy is made.
	 */
	public void setAtons(Aton[] values) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			atons = values;
		} finally {
			writeLock.unlock();
		}
	}

	public AISTarget[] getAisTargets() {

		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			return aisTargets;
		} finally {
			readLock.unlock();
		}
	}

	public void setAisTargets(AISTarget[] values) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			aisTargets = values;
		} finally {
			writeLock.unlock();
		}
	}

	public WeatherStation[] getWeatherStations() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			return weatherStations;
		} finally {
			readLock.unlock();
		}
	}

	public void setFacebookFriends(FacebookFriends friends) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			this.facebookFriends = friends;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Reads the asset line by line, ending each line with "\n". Any failure stops reading and
	 * returns the text gathered so far, which may be empty. All three readers are closed in the
	 * finally block.
	 */
	public String readTraceFile() {
		StringBuilder builder = new StringBuilder();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		try {
			is = getAssets().open("trace_sthlm-waxholm.txt",
					AssetManager.ACCESS_RANDOM);
			isr = new InputStreamReader(is);
			reader = new BufferedReader(isr);
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (is != null)
					is.close();
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				e.getMessage();
			}
		}
		return builder.toString();
	}
}
