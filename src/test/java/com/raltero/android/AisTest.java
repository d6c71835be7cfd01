/*
 * Robolectric tests of internet AIS targets, stations and AtoNs on the chart, of AIS search
 * history and favourites, and of Facebook friends on the chart. Each test launches MainActivity
 * with one chart frame drawn. Products are granted by adding them straight to the application's
 * list. A chart position is tapped by centring the map on it and tapping the middle of the layer,
 * and the resulting info screen is read from the left drawer. Loading is awaited with
 * JobSteps.waitFor, timers are advanced by idling the main looper, and every test destroys its
 * activity in finally.
 */
package com.raltero.android;

import static com.raltero.android.ChartHand.drawer;
import static com.raltero.android.ChartHand.text;
import static com.raltero.android.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.raltero.android.fragment.AtonInfoFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.fragment.VesselInfoFragment;
import com.raltero.android.fragment.WeatherStationInfoFragment;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.Aton;
import com.raltero.android.model.FbFriend;
import com.raltero.android.model.Position;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.model.Settings;
import com.raltero.android.model.WeatherStation;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.device.Device;
import com.raltero.android.stub.device.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 9 (internet AIS), 10 (AIS search and favourites) and 23 (Facebook friends). */
@RunWith(RobolectricTestRunner.class)
public class AisTest {
    /**
     * MMSI of the vessel named SEA BIRD, used to find it among loaded targets, search results and
     * favourites.
     */
    static final int SEA_BIRD = 265001003;

    @Test(timeout = 120000)
    public void internetAisShowsTargetsStationsAndAtonsOnlyWhenPaid() {
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        RalteRoApplication app = RalteRoApplication.getInstance();
        try {
            main.findViewById(R.id.toolbar_setting).performClick();
            // Without the internet AIS product the switch stays off and the drawer opens the
            // premium details screen instead.
            Switch ais = (Switch) click(main, R.id.ais_internet_ais);
            assertFalse(ais.isChecked());
            assertTrue(drawer(main) instanceof PremiumDetailsFragment);
            Device.settle(300);
            assertNull(app.getAisTargets());

            // Changes only the in-memory product list, which is enough for the next toggle to be
            // allowed.
            activate("com.raltero.internet_ais");
            main.findViewById(R.id.toolbar_setting).performClick();
            assertFalse(((Switch) click(main, R.id.ais_internet_ais)).isChecked()); // stored on: off first
            // The second tap switches it on and starts loading.
            click(main, R.id.ais_internet_ais);
            waitFor("targets and stations", 10000, () -> app.getAisTargets() != null && app.getWeatherStations() != null);
            AISTarget seaBird = target(app.getAisTargets(), SEA_BIRD);
            // Centring on the vessel puts it under the layer's middle, where tap lands.
            tap(main, seaBird.getPos().getLat(), seaBird.getPos().getLon());
            assertTrue(drawer(main) instanceof VesselInfoFragment);
            assertEquals("SEA BIRD", text(drawer(main), R.id.name));
            assertEquals("265001003", text(drawer(main), R.id.mmsi));
            WeatherStation station = null;
            // Keeps the last station whose name contains the text; if none matches, station stays
            // null and the next line fails.
            for (WeatherStation s : app.getWeatherStations()) if (s.nameString().contains("Skeppsholmen")) station = s;
            tap(main, station.getPos().getLat(), station.getPos().getLon());
            assertTrue(drawer(main) instanceof WeatherStationInfoFragment);
            assertEquals("Stockholm Skeppsholmen", text(drawer(main), R.id.name));

            main.findViewById(R.id.toolbar_setting).performClick();
            // Switching off sets targets to null but stations to an empty array, as the next two
            // checks require.
            click(main, R.id.ais_internet_ais); // off: targets, stations and AtoNs leave the chart
            assertNull(app.getAisTargets());
            assertEquals(0, app.getWeatherStations().length);
            click(main, R.id.ais_internet_ais); // on again: the timer's next turn brings the AtoNs
            waitFor("AtoNs", 10000, () -> app.getAtons() != null);
            Aton aton = null;
            for (Aton a : app.getAtons()) if (a.getName().equals("Kastellholmen")) aton = a;
            tap(main, aton.getPos().getLat(), aton.getPos().getLon());
            assertTrue(drawer(main) instanceof AtonInfoFragment);
            assertEquals("Kastellholmen", text(drawer(main), R.id.name));
            // Leaving the app and coming back shows each attribute row once.
            LinearLayout rows = drawer(main).getView().findViewById(R.id.parent_layout);
            int shown = rows.getChildCount();
            // A full trip to the background and back; the info screen must not add its rows a
            // second time on resume.
            c.pause().stop().restart().start().resume();
            assertEquals(shown, rows.getChildCount());
        } finally {
            // The activity is destroyed even on failure, so the next test's launch starts from a
            // new one.
            c.pause().stop().destroy();
        }
    }

    @Test(timeout = 120000)
    public void searchKeepsNewestHistoryAndFavouriteIsLocatedByMmsi() {
        RalteRoApplication app = RalteRoApplication.getInstance();
        // Ten history entries, MMSI 1000 to 1009 named OLD0 to OLD9, stored in settings before
        // launch so the app reads them at start.
        AISTarget[] history = new AISTarget[10];
        for (int i = 0; i < 10; i++) {
            history[i] = new AISTarget();
            history[i].setMmsi(1000 + i);
            history[i].setName("OLD" + i);
            history[i].setPos(new Position());
            history[i].setSearchHistory(true);
        }
        new Settings(app).setAisHistoryTargets(history);
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        try {
            activate("com.raltero.internet_ais");
            main.findViewById(R.id.toolbar_setting).performClick();
            click(main, R.id.ais_internet_ais);
            // Two taps leave the switch on, as in the paid part of the first test.
            click(main, R.id.ais_internet_ais);
            waitFor("targets", 10000, () -> app.getAisTargets() != null);
            main.findViewById(R.id.toolbar_search).performClick();
            click(main, R.id.search_ais);
            ListView list = ((ListFragment) drawer(main)).getListView();
            // Before any search the list shows the history newest first, so the last stored entry,
            // OLD9, comes first.
            assertEquals("OLD9", names(list).get(0));
            EditText box = (EditText) drawer(main).getView().findViewById(R.id.search_box);
            box.setText("s");
            // Sends the query the way the keyboard's search key would.
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // The results have replaced the history once the first row is no longer a history
            // entry.
            waitFor("results", 10000, () -> !((AISTarget) list.getAdapter().getItem(0)).isSearchHistory());
            // nearest to the chart centre first
            double last = 0;
            int row = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                AISTarget t = (AISTarget) list.getAdapter().getItem(i);
                // Index 0 of the returned array is used as the distance.
                double d = ChartLibrary.GetDISTandBRGLoxodromBase(t.getPos().getLat(), t.getPos().getLon(), app.getLatitude(), app.getLongitude())[0];
                assertTrue(t.getName(), d >= last);
                last = d;
                if (t.getMmsi() == SEA_BIRD) row = i;
            }
            AISTarget found = (AISTarget) list.getAdapter().getItem(row);
            // Clicking the row's view must centre the chart on that target to within 1e-9 degrees.
            list.getAdapter().getView(row, null, list).performClick();
            assertEquals(found.getPos().getLat(), app.getLatitude(), 1e-9);
            assertEquals(found.getPos().getLon(), app.getLongitude(), 1e-9);

            main.findViewById(R.id.toolbar_search).performClick();
            click(main, R.id.search_ais);
            // The reopened list shows history again. The chosen target is at the front and the
            // oldest entry is dropped to keep ten: SEA BIRD, then OLD9 down to OLD1, with OLD0
            // gone.
            List<String> names = names(((ListFragment) drawer(main)).getListView());
            assertEquals(10, names.size());
            assertEquals("SEA BIRD", names.get(0));
            assertEquals("OLD9", names.get(1));
            assertEquals("OLD1", names.get(9));

            AISTarget shown = target(app.getAisTargets(), SEA_BIRD);
            // Tapping the vessel opens its info screen. Clicking the favourite button adds it, so
            // the button's label then reads as the remove label.
            tap(main, shown.getPos().getLat(), shown.getPos().getLon());
            assertEquals(main.getString(R.string.ais_info__lbl__remove_fav), ((TextView) click(main, R.id.favs)).getText().toString());
            main.findViewById(R.id.toolbar_setting).performClick();
            click(main, R.id.social_aislist_favorites2);
            ListView favourites = (ListView) drawer(main).getView().findViewById(R.id.ais_favorites_list);
            View fav = favourites.getAdapter().getView(0, null, favourites);
            assertEquals("SEA BIRD", ((TextView) fav.findViewById(R.id.favorite_row_textview)).getText().toString());
            // Moves the chart away so that clicking the favourite has to bring it back; the wait
            // accepts 0.01 degrees of difference in each coordinate.
            app.centerMap(58.0, 17.0);
            favourites.performItemClick(fav, 0, favourites.getAdapter().getItemId(0));
            waitFor("chart on the favourite", 10000, () -> Math.abs(app.getLatitude() - shown.getPos().getLat()) < 0.01
                    && Math.abs(app.getLongitude() - shown.getPos().getLon()) < 0.01);
        } finally {
            c.pause().stop().destroy();
        }
    }

    @Test(timeout = 120000)
    public void facebookSignInBringsFriendsOnTheChartPeriodically() throws Exception {
        RalteRoApplication app = RalteRoApplication.getInstance();
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        try {
            // Terms, I agree, then "Sign in with Facebook" in the sign-in dialog: Facebook's login activity is asked for.
            waitFor("terms", 10000, () -> Screen.find(main, R.id.agree_btn) != null);
            Screen.find(main, R.id.agree_btn).performClick();
            waitFor("sign-in dialog", 10000, () -> Screen.find(main, R.id.facebook_sign_in_btn) != null);
            Screen.find(main, R.id.facebook_sign_in_btn).performClick();
            // The Facebook button asks for FacebookActivity with a result; the test captures that
            // intent instead of running the activity.
            Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

            // Facebook's part: the user 10001 logs in; its login activity answers with a token for the request.
            Profile.setCurrentProfile(new Profile("10001", "Anna", null, "Skipper", "Anna Skipper", null));
            AccessToken token = new AccessToken("token-10001", main.getString(R.string.facebook_app_id), "10001",
                    Arrays.asList("public_profile", "email"), null, null, null, null, null);
            // The result must be built for the same request the login intent carried, so the SDK's
            // private LoginClient.Result.createTokenResult is called by reflection.
            Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            result.setAccessible(true);
            // Delivers the result to the activity as a successful Facebook login activity would.
            shadowOf(main).receiveResult(login, Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
            waitFor("sign-in dialog closed", 10000, () -> Screen.find(main, R.id.facebook_sign_in_btn) == null);
            // The Facebook id in settings, plus a stored list with status 0 and a user id, show
            // that the sign-in finished.
            assertEquals("10001", new Settings(app).getFbId());
            Products stored = DatabaseHelper.getInstance().readObject("product_list", Products.class);
            assertEquals(0, stored.getStatus());
            assertNotNull(stored.getUserId());

            // Moves the main looper's clock 10 s ahead so the periodic friends query runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            waitFor("friends", 10000, () -> app.getFacebookFriends() != null && app.getFacebookFriends().getFriendList() != null);
            List<String> names = new ArrayList<>();
            FbFriend bjorn = null;
            for (FbFriend f : app.getFacebookFriends().getFriendList()) {
                names.add(f.getName());
                if (f.getName().equals("Bjorn Seaman")) bjorn = f;
            }
            // Two expected friends must be in the list; on failure the message shows every name
            // found.
            assertTrue(names.toString(), names.contains("Carla Sailor") && bjorn != null);
            assertFalse(names.contains("Eva Mooring")); // shares with nobody
            assertFalse(names.contains("David Harbour")); // too far away
            tap(main, bjorn.getPos().getLat(), bjorn.getPos().getLon());
            // Tapping a friend's position shows that friend's name as a toast.
            assertEquals("Bjorn Seaman", ShadowToast.getTextOfLatestToast());

            // Clearing the friends and advancing another 10 s shows that the query repeats rather
            // than running only once.
            app.setFacebookFriends(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            waitFor("next friends query", 10000, () -> app.getFacebookFriends() != null);
            assertFalse(app.getFacebookFriends().getFriendList().isEmpty());
        } finally {
            c.pause().stop().destroy();
        }
    }

    /** The test's own opening of the licence check: the product is active on the app's list. */
    static void activate(String productId) {
        Product p = new Product();
        p.setProductId(productId);
        p.setPurchaseState("PURCHASED");
        // Added to the live list only; nothing is written to the database.
        RalteRoApplication.getInstance().getProducts().getProducts().add(p);
    }

    /** Taps the view of the screen in the drawer, as the user does. */
    static View click(MainActivity main, int id) {
        // Searches only the screen in the drawer and fails if the view is missing; the 100 ms
        // settle lets the click's effects run.
        View v = drawer(main).getView().findViewById(id);
        assertNotNull(v);
        v.performClick();
        Device.settle(100);
        return v;
    }

    static AISTarget target(AISTarget[] targets, int mmsi) {
        // Fails the test when no target has the MMSI.
        for (AISTarget t : targets) if (t.getMmsi() == mmsi) return t;
        throw new AssertionError("no target " + mmsi);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Every adapter item is read as an AISTarget.
        for (int i = 0; i < a.getCount(); i++) names.add(((AISTarget) a.getItem(i)).getName());
        return names;
    }

    /** Starts the app from its launcher; the chart gets its surface and first frame. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Device.launch();
        // A first frame gives the chart layer its size and a drawn state, which later taps and hit
        // tests use.
        ChartHand.frame(c.get());
        return c;
    }

    /** The user pans the chart to the position and taps it. */
    static void tap(MainActivity main, double lat, double lon) {
        // Centring on the position puts it at the layer's middle, where the tap lands; the 200 ms
        // settle after the tap lets the result appear.
        RalteRoApplication.getInstance().centerMap(lat, lon);
        ChartHand.tap(main, main.getChartLayer().getWidth() / 2f, main.getChartLayer().getHeight() / 2f);
        Device.settle(200);
    }
}
