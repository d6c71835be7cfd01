/*
 * Helpers for the product and licence tests, acting as a user of the app or as a second program
 * talking to the server. signUp starts the app's create-account task and then blocks until its
 * effect shows: the world chart is present and installed in the in-memory product list. product
 * reads that in-memory list, while storedInstalled reads the copy saved in the database, so a test
 * can check both separately. The drawer helpers (openSetting, row, tap, view) all work on whatever
 * fragment sits in the left drawer, and each UI step is followed by Device.settle so queued
 * main-thread work runs before the next lookup. finish is meant to run at the end of a test so
 * that app background tasks do not outlive it.
 */
package com.raltero.android;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.HttpHelper;
import com.raltero.android.util.executer.CreateAccountTask;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.UUID;

/** What the licence and chart product tests do as the user (or as the user's other phone), with bounded waits. */
final class ProductSteps {
    /**
     * Every account that signUp creates gets this password.
     */
    static final String PASSWORD = "secret1";

    private ProductSteps() {
    }

    /** Lets the app's server tasks still running end here, not in the next test's process. */
    static void finish() {
        // Waits up to 20 s until no live thread named like an AsyncTask has a frame from the app's
        // package on its stack. Idle pool threads have no such frame, so they do not block the
        // wait.
        JobSteps.waitFor("the app's tasks", 20000, () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> t.getKey().getName().startsWith("AsyncTask")
                        && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.raltero.android."))));
        // A short settle after the wait lets results that those tasks posted back to the main
        // thread be delivered here.
        Device.settle(100);
    }

    static String newEmail() {
        // A random UUID in the local part means no two calls return the same address, so each
        // sign-up uses a fresh account.
        return "skipper-" + UUID.randomUUID() + "@example.com";
    }

    /** A new account through the app's create-account task; waits for its products and the world chart the app installs itself. */
    static String signUp(MainActivity main) {
        String email = newEmail();
        // execute only starts the task in the background, so signUp waits for its visible result
        // below rather than for the task itself.
        new CreateAccountTask(main, null, false).execute(email, PASSWORD, "Skipper", "en");
        // product returns null until the list holds the id, so the null check must come before
        // isInstalled; the wait is bounded at 60 s.
        JobSteps.waitFor("the world chart", 60000, () -> product("com.raltero.chart.world") != null
                && product("com.raltero.chart.world").isInstalled());
        return email;
    }

    /** Whether the product list the app stored holds the product as installed. */
    static boolean storedInstalled(String productId) {
        // This reads the persisted "product_list" object, not the in-memory one, so it shows what
        // survives a restart; when nothing is stored yet the answer is false.
        Products stored = DatabaseHelper.getInstance().readObject("product_list", Products.class);
        return stored != null && stored.getProducts().stream().anyMatch(p -> p.getProductId().equals(productId) && p.isInstalled());
    }

    static Product product(String id) {
        // A linear search of the in-memory list that returns the first product with an equal id,
        // or null when none matches.
        for (Product p : RalteRoApplication.getInstance().getProducts().getProducts()) {
            if (p.getProductId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** A request to the backend stand-in as another program (the user's other phone) makes it. */
    @SuppressWarnings("unchecked")
    static <T> T post(String url, Object body, Class<T> answer) {
        // The helper is given the app's own date format, so dates in the JSON it writes and reads
        // match the app's.
        HttpHelper http = new HttpHelper(RalteRoApplication.getInstance().getString(R.string.date_format));
        // The cast lets toJson serialise body by its runtime class; body must not be null, since
        // getClass would throw.
        return http.request(url, http.toJson(body, (Class<Object>) body.getClass()), "POST", answer);
    }

    static Fragment drawer(MainActivity main) {
        // This is whatever screen the drawer currently holds, so callers cast or search it
        // according to the step before.
        return main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
    }

    /** Settings drawer, then one of its rows. */
    static void openSetting(MainActivity main, int row) {
        // A null view is passed because the handler does not need it here; each settle lets the
        // fragment transaction commit before the row is looked up.
        main.onClickSetting(null);
        Device.settle(100);
        drawer(main).getView().findViewById(row).performClick();
        Device.settle(100);
    }

    static View row(MainActivity main, String name) {
        ExpandableListView list = drawer(main).getView().findViewById(R.id.product_list);
        // Only children that are currently laid out are searched, so a row scrolled out of view is
        // not found and ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.product_name);
            // contentEquals compares characters, so a match does not depend on whether the
            // TextView holds a String or styled text.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the product list row showing that name. */
    static void tap(MainActivity main, String name) {
        ExpandableListView list = drawer(main).getView().findViewById(R.id.product_list);
        View row = row(main, name);
        // performItemClick needs the flat position and its id, so the list's click listener gets
        // the same arguments as it would from a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Device.settle(100);
    }

    static TextView view(MainActivity main, int id) {
        return drawer(main).getView().findViewById(id);
    }

    /** Title of the account message dialog on screen, or null. */
    static String message() {
        // Dialogs that were shown earlier and then dismissed stay in this list, so isShowing
        // filters them out; the first showing dialog that has a titleView wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.titleView);
            if (d.isShowing() && title != null) {
                return title.getText().toString();
            }
        }
        return null;
    }
}
