/*
 * Drives the own-vessel track through its whole life. Positions sent to onLocationChanged build
 * the current track, and a pause stores it in the tracks row. The own-vessel drawer then toggles
 * track display, saves a named copy, lists it, selects it, shows its info, renames and deletes it,
 * and clears the current track. Results are checked through DatabaseHelper and TrackTable, not
 * only through the views. names() and row() help find the saved copy.
 */
package com.raltero.android;

import static com.raltero.android.ChartHand.click;
import static com.raltero.android.ChartHand.drawer;
import static com.raltero.android.ChartHand.edit;
import static com.raltero.android.ChartHand.fix;
import static com.raltero.android.ChartHand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.raltero.android.data.storage.TrackTable;
import com.raltero.android.model.Settings;
import com.raltero.android.model.Track;
import com.raltero.android.model.TrackList;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    private final RalteRoApplication app = RalteRoApplication.getInstance();

    @Test
    public void ownPositionTrackSavedListedRenamedShownDeleted() {
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity main = controller.get();
        ChartHand.frame(main);
        // Four positions from 59.30 to 59.33 north, all at 18.20 east, each 0.01 degrees from the
        // last.
        for (int i = 0; i < 4; i++) {
            main.onLocationChanged(fix(59.30 + i * 0.01, 18.20));
        }
        // The fixes make the current track, which is stored when the app goes to the background.
        controller.pause().resume();
        Track current = DatabaseHelper.getInstance().readObject("tracks", TrackList.class).getCurrentTrack();
        assertEquals(4, current.getTrackPositions().size());
        assertEquals(59.33, current.getTrackPositions().get(3).getLat(), 1e-9);
        // three legs of 0.01 degrees of latitude, the first one included
        assertEquals(1.81, current.getDistance(), 0.01);

        // Own vessel: show the track, save it as a named copy.
        main.onClickOwnVessel(null);
        Fragment own = drawer(main);
        // The value before the click is kept, so the stored setting must be its opposite whatever
        // it was; reading through DatabaseHelper shows the toggle was saved.
        boolean shown = app.getSettings().isShow_track();
        click(own, R.id.track_show);
        assertEquals(!shown, DatabaseHelper.getInstance().readObject("settings", Settings.class).isShow_track());
        List<String> before = names();
        click(own, R.id.save_track);
        List<String> after = names();
        // Removing the earlier names leaves just the one that the save added.
        after.removeAll(before);
        assertEquals(1, after.size());
        String name = after.get(0);
        assertTrue(name, name.matches("TRACK-\\d{7,8}_\\d{6}"));

        // The list: a tap on its name shows it on the chart, its info shows distance and name.
        click(own, R.id.list_track);
        ListFragment list = (ListFragment) drawer(main);
        View row = row(list, name);
        row.findViewById(R.id.name).performClick();
        assertEquals(name, DatabaseHelper.getInstance().readObject("tracks", TrackList.class).getSelectedTrack().getName());
        row.findViewById(R.id.imageView_info).performClick();
        Fragment info = drawer(main);
        // The distance is shown with two decimals and an M after it, so a distance of 1.81 reads
        // "1.81M".
        assertEquals(String.format("%.2fM", current.getDistance()), text(info, R.id.distance));
        assertEquals(name, text(info, R.id.name));

        // Rename, then delete.
        edit(info, R.id.name, "Evening sail");
        // The rename must be stored: the old name finds no track, and the new one finds all 4
        // positions.
        assertNull(new TrackTable().getTrackByName(name));
        assertEquals(4, new TrackTable().getTrackByName("Evening sail").getTrackPositions().size());
        click(info, R.id.delete_track);
        assertNull(new TrackTable().getTrackByName("Evening sail"));

        // Clearing the own track after confirming.
        main.onBackPressed();
        // The two back presses leave the info and the list, so the next drawer is the one holding
        // the clear button.
        main.onBackPressed();
        click(drawer(main), R.id.clear_track);
        // The clear waits for a confirmation, which JobSteps.yes answers.
        JobSteps.yes();
        assertNull(app.getTracks().getCurrentTrack());
    }

    private static List<String> names() {
        List<String> names = new TrackTable().getAllTrackNames();
        // A null from getAllTrackNames becomes an empty list, so the set difference also works
        // before any track is saved.
        return names == null ? new java.util.ArrayList<>() : names;
    }

    private static View row(ListFragment list, String name) {
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (name.equals(list.getListAdapter().getItem(i))) {
                // Builds the row afresh with a null convertView; when no item equals the name, the
                // test fails and names it.
                return list.getListAdapter().getView(i, null, list.getListView());
            }
        }
        throw new AssertionError(name + " not listed");
    }

}
