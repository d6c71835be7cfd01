/*
 * Robolectric tests of the chart product screens under Settings: installing and deleting a chart,
 * retrying a failed install, a purchase that ends unpaid, and the red row of an expired chart.
 * Each test launches the main activity, signs up through ProductSteps, and moves through the
 * drawer by tapping visible labels. It then checks four things: the install and delete buttons,
 * the chart folder under the ResourceManager base path, ChartLibrary search hits, and the
 * product's stored installed state. ProductSteps.finish runs after every test.
 */
package com.raltero.android;

import static com.raltero.android.ProductSteps.drawer;
import static com.raltero.android.ProductSteps.openSetting;
import static com.raltero.android.ProductSteps.product;
import static com.raltero.android.ProductSteps.row;
import static com.raltero.android.ProductSteps.signUp;
import static com.raltero.android.ProductSteps.storedInstalled;
import static com.raltero.android.ProductSteps.tap;
import static com.raltero.android.ProductSteps.view;
import static com.raltero.android.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.raltero.android.fragment.ChartDetailsFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.fragment.ProductListFragment;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.ChartInstaller;
import com.raltero.android.util.InstallStatus;
import com.raltero.android.util.ResourceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChartProductsTest {
    /**
     * The exact label the Stockholm chart is tapped by and its row is found by in the product
     * list.
     */
    private static final String STOCKHOLM = "Stockholm archipelago (sample)";

    /**
     * Set by signedIn, which every test calls first, because button, openStockholm and
     * waitForInstalled all read it.
     */
    private MainActivity main;

    /**
     * Runs after each test, passed or failed, and leaves the teardown to ProductSteps.
     */
    @After
    public void finish() {
        ProductSteps.finish();
    }

    /**
     * Launches the activity through the device stub and signs up, so the settings drawer offers
     * the product screens.
     */
    private void signedIn() {
        main = Device.launch().get();
        signUp(main);
    }

    private TextView button(int id) {
        return view(main, id);
    }

    /**
     * The folder a chart with that id unpacks to: base path + "/charts/" + id. The tests check it
     * both as a folder and as a plain file.
     */
    private static File chart(String id) {
        return new File(ResourceManager.getInstance().getBasePath() + "/charts/" + id);
    }

    /**
     * A ColorDrawable gives its colour; any other background, or none, counts as transparent, so
     * such a row never reads as red.
     */
    private static int background(View row) {
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : Color.TRANSPARENT;
    }

    /** Settings, Charts, the Sweden group (two charts, so a list), the Stockholm chart's details. */
    private void openStockholm() {
        openSetting(main, R.id.produtcs_charts);
        tap(main, "Sweden");
        assertTrue(drawer(main) instanceof ProductListFragment);
        tap(main, STOCKHOLM);
        assertTrue(drawer(main) instanceof ChartDetailsFragment);
    }

    /**
     * The install finishes some time after the click, so this polls for up to 30 s until the
     * install button shows the installed label.
     */
    private void waitForInstalled() {
        String label = main.getString(R.string.product_chart_installed);
        waitFor(label, 30000, () -> label.contentEquals(button(R.id.install_chart).getText()));
    }

    @Test
    public void chartIsInstalledFromSettingsAndDeleted() {
        signedIn();
        openStockholm();
        // Before the install, a search near the chart's area finds nothing, so the single hit
        // later shows that the install reached the chart engine.
        assertEquals(0, ChartLibrary.searchChart("Kastellholmen", 59.3, 18.1).length);

        button(R.id.install_chart).performClick();
        waitForInstalled();
        // A finished install leaves three traces: the unpacked text file in the chart folder, a
        // searchable chart, and the product stored as installed.
        assertTrue(new File(chart("STHM"), "stockholm.txt").isFile());
        assertEquals(1, ChartLibrary.searchChart("Kastellholmen", 59.3, 18.1).length);
        assertTrue(storedInstalled("com.raltero.chart.sthlm"));
        assertTrue(button(R.id.delete_chart).isEnabled());

        button(R.id.delete_chart).performClick();
        // Delete asks first: the latest dialog's positive button confirms, and settle gives the
        // deletion time to run before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(100);
        assertFalse(chart("STHM").exists());
        assertFalse(storedInstalled("com.raltero.chart.sthlm"));
        // Once deleted, the install button falls back to the plain install label and is enabled
        // again.
        assertEquals(main.getString(R.string.product_chart_install), button(R.id.install_chart).getText().toString());
        assertTrue(button(R.id.install_chart).isEnabled());
    }

    @Test
    public void failedInstallIsRetriedByItsButton() throws Exception {
        signedIn();
        openStockholm();
        // A file where the chart's folder goes: unpacking fails.
        assertTrue(chart("STHM").createNewFile());
        button(R.id.install_chart).performClick();
        // The button offers the install again ("Failed - Click to retry", "Install" once refreshed).
        waitFor("the failure", 30000, () -> ChartInstaller.getInstaller().getStatus(product("com.raltero.chart.sthlm"))
                == InstallStatus.FAILURE && button(R.id.install_chart).isEnabled());

        // Removing the blocking file lets the second click on the same button unpack normally, so
        // the retry follows the ordinary install path.
        assertTrue(chart("STHM").delete());
        button(R.id.install_chart).performClick();
        waitForInstalled();
        assertTrue(new File(chart("STHM"), "stockholm.txt").isFile());
    }

    @Test
    public void specialChartsAndPremiumAreOfferedButBuyingEndsUnpaid() {
        signedIn();
        openSetting(main, R.id.produtcs_charts);
        tap(main, "World");
        // In the World group the special-charts button is visible, labelled Port plans, and leads
        // to the World ports chart.
        TextView special = button(R.id.special_charts);
        assertEquals(View.VISIBLE, special.getVisibility());
        assertEquals("Port plans", special.getText().toString());
        special.performClick();
        Device.settle(100);
        tap(main, "World ports");
        assertEquals("World ports", button(R.id.map_name).getText().toString());
        // A chart that has not been bought cannot be installed, so its install button stays
        // disabled.
        assertFalse(button(R.id.install_chart).isEnabled());

        // No store under Robolectric: the purchase flow ends and the chart stays unpaid.
        button(R.id.buy_chart).performClick();
        Device.settle(100);
        // After the flow ends, the buy button reads Buy again and stays usable, and the product is
        // not active.
        assertEquals("Buy", button(R.id.buy_chart).getText().toString());
        assertTrue(button(R.id.buy_chart).isEnabled());
        assertFalse(product("com.raltero.chart.world.ports").isActive());

        // Premium opens its own details panel, which reuses the map_name and buy_chart ids. Buying
        // there ends the same way, and the app reports no premium.
        openSetting(main, R.id.produtcs_premium);
        assertTrue(drawer(main) instanceof PremiumDetailsFragment);
        assertEquals("Premium", button(R.id.map_name).getText().toString());
        button(R.id.buy_chart).performClick();
        Device.settle(100);
        assertTrue(button(R.id.buy_chart).isEnabled());
        assertFalse(RalteRoApplication.getInstance().hasPremium());
    }

    @Test
    public void expiredChartRowTurnsRedWhenTheListIsRefreshed() {
        signedIn();
        openSetting(main, R.id.produtcs_charts);
        tap(main, "Sweden");
        // Marks the Sweden product expired directly on the model; the list shows this only after
        // refresh and settle.
        product("com.raltero.chart.se").setExpireState("EXPIRED");
        ((ProductListFragment) drawer(main)).refresh();
        Device.settle(100);
        // Only the expired row turns red; the Stockholm row in the same list keeps another colour.
        assertEquals(Color.RED, background(row(main, "Sweden")));
        assertNotEquals(Color.RED, background(row(main, STOCKHOLM)));
    }
}
