/*
 * Robolectric test of chart search and chart info on a chart built inside the test. installChart
 * zips a small text chart into the temp charts folder, adds it to the app as a downloaded product,
 * and queues it on the app's ChartInstaller. It then waits until the product is stored as
 * installed. The test searches for the one object, checks that the chart centres on it, and
 * long-presses it to reach the cursor, the chart info and the object's attributes. It repeats the
 * long press after switching depth units to feet to see the sounding converted.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raltero.android.fragment.ChartLocationFragment;
import com.raltero.android.fragment.ChartObjectFragment;
import com.raltero.android.fragment.ChartSearchFragment;
import com.raltero.android.fragment.CursorFragment;
import com.raltero.android.model.Product;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.ChartInstaller;
import com.raltero.android.util.ResourceManager;
import com.raltero.android.util.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChartSearchTest {
    /**
     * Tab-separated records: a CHART header, a CLASS line, ATTR lines that give attribute codes
     * their display names, and one OBJ line (name, class, latitude, longitude, attribute pairs).
     * The object's position, 59.28, 18.25, is where the search result centres and where the long
     * press aims.
     */
    private static final String CHART = "CHART\tTSTA0001\t2024-05-01\n"
            + "CLASS\tWRECKS\t159\tWreck\nATTR\tOBJNAM\tObject name\nATTR\tVALSOU\tValue of sounding\n"
            + "OBJ\tKobbe Wreck\tWRECKS\t59.28\t18.25\tOBJNAM=Kobbe Wreck;VALSOU=10\n";

    /** Installs a chart zip made here through the app's own installer, as a finished download is. */
    private static void installChart() throws Exception {
        // The zip goes into the temp charts folder, and the product's downloaded path points the
        // installer to it.
        String zip = ResourceManager.getInstance().getTempChartsPath() + "TSTA_1.zip";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("test.txt"));
            out.write(CHART.getBytes(StandardCharsets.UTF_8));
        }
        // Set up as a finished download: flagged downloaded, given its zip path, and added to the
        // app's product list before it is queued.
        Product product = new Product();
        product.setProductId("com.raltero.chart.test");
        product.setDownloaded(true);
        product.setDownloadedPath(zip);
        RalteRoApplication.getInstance().getProducts().getProducts().add(product);
        ChartInstaller.getInstaller().enqueueProduct(product);
        // The installer's last step stores the installed product, after the chart engine has the chart.
        JobSteps.waitFor("chart install", 10000, () -> ProductSteps.storedInstalled("com.raltero.chart.test"));
    }

    /**
     * Builds the row through its adapter with JobSteps.row and reads the text of the view with
     * that id.
     */
    private static String cell(ListAdapter adapter, ListFragment list, int row, int id) {
        return ((TextView) JobSteps.row(adapter, list.getListView(), row).findViewById(id)).getText().toString();
    }

    /** Long press on the object (the cursor sits 50 dp above the finger), chart info, the object's row. */
    private static ChartObjectFragment openChartInfo(MainActivity main, boolean metres) {
        // Draws a frame first, so that at() maps the object's latitude and longitude onto current
        // screen pixels.
        ChartHand.frame(main);
        int[] xy = ChartHand.at(59.28, 18.25);
        // Pressing 50 dp below the object's pixel puts the cursor on the object.
        int y = xy[1] + (int) UiUtils.dpToPx(50);
        ChartHand.longPress(main, xy[0], y, xy[0], y);
        CursorFragment cursor = (CursorFragment) ChartHand.drawer(main);
        String info = ((TextView) cursor.getView().findViewById(R.id.obj_info)).getText().toString();
        // The "10 m" check applies only when metres is asked for; with feet the info line is
        // checked only for the name.
        assertTrue(info, info.startsWith("Kobbe Wreck\n") && (!metres || info.contains("10 m")));
        cursor.getView().findViewById(R.id.chart_info).performClick();
        ChartLocationFragment location = (ChartLocationFragment) ChartHand.drawer(main);
        // The chart info list fills in later, so this waits up to 10 s for its adapter.
        JobSteps.waitFor("chart info", 10000, () -> location.getListAdapter() != null);
        assertEquals("Wreck: Kobbe Wreck", cell(location.getListAdapter(), location, 0, R.id.objectDescription));
        // Clicking the first row opens the object's attribute panel, which is returned for the
        // caller's checks.
        JobSteps.row(location.getListAdapter(), location.getListView(), 0).performClick();
        return (ChartObjectFragment) ChartHand.drawer(main);
    }

    /** Job 19: chart search finds an object of an installed chart and centres on it; cursor -> chart info -> attributes (feet where chosen). */
    @Test
    public void chartSearchCentresOnObjectAndChartInfoListsItsAttributes() throws Exception {
        MainActivity main = Device.launch().get();
        installChart();

        // Opens search, picks chart search, then sends the query with the keyboard's search action
        // rather than a button.
        main.onClickSearch(null);
        ChartHand.drawer(main).getView().findViewById(R.id.search_chart).performClick();
        ChartSearchFragment search = (ChartSearchFragment) ChartHand.drawer(main);
        EditText box = search.getView().findViewById(R.id.search_box);
        box.setText("wreck");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        JobSteps.waitFor("search results", 10000, () -> search.getListAdapter() != null);
        // The only hit is the wreck object, the one object in the installed chart.
        assertEquals(1, search.getListAdapter().getCount());
        View row = JobSteps.row(search.getListAdapter(), search.getListView(), 0);
        assertEquals("Kobbe Wreck", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        // Clicking the result moves the chart centre exactly onto the object's position.
        assertEquals(59.28, RalteRoApplication.getInstance().getLatitude(), 1e-9);
        assertEquals(18.25, RalteRoApplication.getInstance().getLongitude(), 1e-9);

        ChartObjectFragment object = openChartInfo(main, true);
        assertEquals("Kobbe Wreck", ((TextView) object.getView().findViewById(R.id.header_lbl)).getText().toString());
        // Row 1 holds the sounding: its name comes from the ATTR line and its value from VALSOU,
        // shown in metres by default.
        assertEquals("Value of sounding", cell(object.getListAdapter(), object, 1, R.id.objectName));
        assertEquals("10", cell(object.getListAdapter(), object, 1, R.id.objectDescription));

        // Settings, then display units, then feet for depth; the next chart info uses the new
        // unit.
        main.onClickSetting(null);
        ChartHand.drawer(main).getView().findViewById(R.id.display_units).performClick();
        ChartHand.drawer(main).getView().findViewById(R.id.unit_depth_feet).performClick();
        object = openChartInfo(main, false);
        // 10 m is 32.8 ft and shows as "32 feet", the whole part only; row 0, the object name, is
        // unchanged.
        assertEquals("32 feet", cell(object.getListAdapter(), object, 1, R.id.objectDescription));
        assertEquals("Kobbe Wreck", cell(object.getListAdapter(), object, 0, R.id.objectDescription));
    }
}
