/*
 * Takes a polar file from import to deletion. A tab-separated table opened with the app is stored
 * under its file name, edited in the polar info screen, chosen for an auto route, and deleted
 * together with its file. openPolars reaches the polar list from the settings drawer, and enter
 * applies an edit field through the done action. The list is behind premium, so the test unlocks
 * it before listing.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.fragment.ActivityListFragment;
import com.raltero.android.fragment.AutoRouteFragment;
import com.raltero.android.fragment.PolarInfoFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.model.Polar;
import com.raltero.android.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PolarTest {
    /**
     * The table has one header row of wind speeds and one row per wind angle, separated by tabs.
     * The escaped backslash is a single backslash in the text.
     */
    private static final String POLAR = "TWA\\TWS\t6\t10\t16\n52\t5.1\t6.5\t7.2\n90\t5.8\t7.2\t7.9\n150\t4.9\t6.6\t7.8\n";

    private static Fragment openPolars(MainActivity main) {
        main.onClickSetting(null);
        ChartHand.drawer(main).getView().findViewById(R.id.polar_menu).performClick();
        return ChartHand.drawer(main);
    }

    /**
     * Sets the text and then fires the done editor action that the edit screens respond to.
     */
    private static void enter(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Job 16: a polar file opened with the app is stored, listed, edited (performance, name), chosen for auto route and deleted. */
    @Test
    public void importedPolarIsEditedChosenForAutoRouteAndDeleted() throws Exception {
        MainActivity main = Device.launch(new Intent(Intent.ACTION_VIEW,
                ImportTest.file("testboat.txt", POLAR.getBytes(StandardCharsets.UTF_8)))).get();
        // The stored name drops the .txt extension, and a fresh import has an upwind performance
        // of 1.0.
        Polar stored = new PolarTable().getPolarByName("testboat");
        assertEquals(1.0, stored.getPerformanceUpwind(), 0);
        // The stored file holds exactly the imported bytes.
        assertEquals(POLAR, new String(java.nio.file.Files.readAllBytes(new File(stored.getFilename()).toPath()), StandardCharsets.UTF_8));

        assertTrue(openPolars(main) instanceof PremiumDetailsFragment);
        ChartHand.premium();
        ListFragment list = (ListFragment) openPolars(main);
        assertEquals(1, list.getListAdapter().getCount());
        TextView name = JobSteps.row(list.getListAdapter(), list.getListView(), 0).findViewById(R.id.name);
        assertEquals("testboat", name.getText().toString());
        name.performClick();

        PolarInfoFragment info = (PolarInfoFragment) ChartHand.drawer(main);
        EditText upwind = info.getView().findViewById(R.id.polar_upwind);
        EditText downwind = info.getView().findViewById(R.id.polar_downwind);
        EditText polarName = info.getView().findViewById(R.id.polar_name);
        enter(upwind, "0.85");
        assertEquals("0.85", upwind.getText().toString());
        enter(downwind, "0.05");
        // A downwind value of 0.05 is not kept, and the field goes back to 1.0.
        assertEquals("1.0", downwind.getText().toString());
        enter(downwind, "fast");
        assertEquals("1.0", downwind.getText().toString());
        // Text that is not a number is also refused, and it raises an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        enter(polarName, " ");
        // A blank name is refused, and the field keeps the old name.
        assertEquals("testboat", polarName.getText().toString());
        enter(polarName, "Cruiser");
        // Renaming replaces the stored entry, and the performance values move with it.
        assertNull(new PolarTable().getPolarByName("testboat"));
        Polar renamed = new PolarTable().getPolarByName("Cruiser");
        assertEquals(0.85, renamed.getPerformanceUpwind(), 0);
        assertEquals(1.0, renamed.getPerformanceDownwind(), 0);

        // Auto route: the polar chooser stores the choice and the auto route screen shows it.
        RoutesTest.newRoute(main).getView().findViewById(R.id.route_auto_route).performClick();
        AutoRouteFragment autoRoute = (AutoRouteFragment) ChartHand.drawer(main);
        autoRoute.getView().findViewById(R.id.auto_route_selected_polar).performClick();
        ActivityListFragment chooser = (ActivityListFragment) ChartHand.drawer(main);
        JobSteps.row(chooser.getListAdapter(), chooser.getListView(), 0).findViewById(R.id.name).performClick();
        // Choosing a row in the chooser stores it as the selected polar and returns to the auto
        // route screen.
        assertTrue(new PolarTable().getSelectedPolar().getName().equals("Cruiser"));
        autoRoute = (AutoRouteFragment) ChartHand.drawer(main);
        TextView chosen = autoRoute.getView().findViewById(R.id.auto_route_selected_polar);
        // The label is text followed by a colon and the polar name, so only the ending is
        // compared.
        assertTrue(chosen.getText().toString(), chosen.getText().toString().endsWith(":Cruiser"));

        list = (ListFragment) openPolars(main);
        JobSteps.row(list.getListAdapter(), list.getListView(), 0).findViewById(R.id.imageView_info).performClick();
        ChartHand.drawer(main).getView().findViewById(R.id.delete_polar).performClick();
        JobSteps.yes();
        // With no polars left, getAllPolars returns null rather than an empty list, and the polar
        // file is gone from disk.
        assertNull(new PolarTable().getAllPolars());
        assertFalse(new File(renamed.getFilename()).exists());

        // A file whose name is shorter than three characters is imported the same way.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, ImportTest.file("J1", POLAR.getBytes(StandardCharsets.UTF_8))));
        assertEquals("J1", new PolarTable().getAllPolars().get(0).getName());
    }
}
