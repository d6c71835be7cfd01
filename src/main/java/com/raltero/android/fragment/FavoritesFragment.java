/*
 * Lists the favorite vessels saved in the fav_ves_names table. Tapping one looks its MMSI up over
 * HTTP and centres the map on the nearest target returned. onCreateView opens the database and a
 * cursor over all favorite rows, which backs the list adapter, and onDestroyView closes both, so
 * the cursor stays open for as long as the view lives. The lookup runs on a background task, and a
 * toast reports when nothing comes back.
 */
package com.raltero.android.fragment;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltero.android.ChartLibrary;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.AISTargetAndWeatherStationList;
import com.raltero.android.database.FavoritesDbHelper;
import com.raltero.android.util.FavoriteCursorAdapter;
import com.raltero.android.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesFragment extends Fragment implements View.OnClickListener {
    /**
     * Opened in setupFavoritesList and closed in onDestroyView; every new view creates a new
     * helper.
     */
    private FavoritesDbHelper dbHelper;
    /**
     * Holds the cursor-backed adapter that onDestroyView reads in order to close the cursor.
     */
    protected ListView listView;

    private void setupFavoritesList(View view) {
        // Without a view nothing is opened, and listView and dbHelper stay unset.
        if (view == null)
            return;
        listView = (ListView) view.findViewById(R.id.ais_favorites_list);

        dbHelper = new FavoritesDbHelper(RalteRoApplication.getInstance());
        // The database stays open for as long as the cursor feeds the list.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Selects every favorite row, unfiltered and in the database's default order, and includes
        // _id because a CursorAdapter needs that column.
        Cursor cursor = db.query("fav_ves_names", new String[]{"ves_mmsi", "ves_name", BaseColumns._ID}, null, null , null, null, null);

        FavoriteCursorAdapter fvs_adapter = new FavoriteCursorAdapter(RalteRoApplication.getInstance().getApplicationContext(), cursor);
        listView.setAdapter(fvs_adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The MMSI is read from the tapped row's cursor, whatever the row layout shows.
                Cursor row = (Cursor) parent.getItemAtPosition(position);
                // getColumnIndexOrThrow throws if ves_mmsi is missing from the projection above.
                // trim() turns a stored " 123 " into "123".
                String mmsiText = row.getString(row.getColumnIndexOrThrow("ves_mmsi")).trim();

                // Rows with an empty MMSI start no lookup.
                if(!mmsiText.isEmpty())
                    new FavoriteLookupTask().execute(mmsiText);

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
            LayoutInflater darkInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
            view = darkInflater.inflate(R.layout.ais_favorites_list, container, false);
            view.setBackgroundColor(Color.BLACK);
        }else {
            view = inflater.inflate(R.layout.ais_favorites_list, container, false);
        }

        setupFavoritesList(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view opens its own cursor and database.
        ((FavoriteCursorAdapter) listView.getAdapter()).getCursor().close();
        // The database is closed only after the cursor it backs has been closed.
        dbHelper.close();
    }


    @Override
    public void onClick(View view) {

    }


    /**
     * Looks up one MMSI. It shows a progress dialog first, and at the end either centres the map
     * or shows a not-found toast.
     */
    private class FavoriteLookupTask extends AsyncTask<String, Void, List<AISTarget>> {
        private ProgressDialog progress;

        @Override
        protected List<AISTarget> doInBackground(String... params) {

            List<AISTarget> targetList = null;

            try {

                // The encoded MMSI is appended to the configured URL.
                String url = getString(R.string.search_ais_targets_mmsi_url);
                // UTF-8 encoding leaves digits unchanged, so an MMSI such as 244123456 is appended
                // as it is.
                String query = URLEncoder.encode(params[0], "UTF-8");
                url += query;

                HttpHelper httpHelper = new HttpHelper(getString(R.string.date_format));
                AISTargetAndWeatherStationList result = httpHelper.request(url, null, "GET",
                        AISTargetAndWeatherStationList.class);
                targetList = result.getTargetList();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return targetList;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), null, "Fetching targets...");
        }

        @Override
        protected void onPostExecute(List<AISTarget> aisTargets) {
            if (progress != null && progress.isShowing())
                progress.dismiss();

            // A failed request therefore ends in the not-found toast.
            if (aisTargets == null)
                aisTargets = new ArrayList<AISTarget>();
            // Sorts in ascending order of element 0 of GetDISTandBRGLoxodromBase against the
            // application's current position, the same ordering the AIS search uses.
            Collections.sort(aisTargets, new Comparator<AISTarget>() {
                @Override
                public int compare(AISTarget v1, AISTarget v2) {
                    double[] g1 = ChartLibrary.GetDISTandBRGLoxodromBase(v1.getPos().getLat(), v1.getPos().getLon(),
                            RalteRoApplication.getInstance().getLatitude(), RalteRoApplication.getInstance().getLongitude());
                    double[] g2 = ChartLibrary.GetDISTandBRGLoxodromBase(v2.getPos().getLat(), v2.getPos().getLon(),
                            RalteRoApplication.getInstance().getLatitude(), RalteRoApplication.getInstance().getLongitude());
                    return Double.compare(g1[0], g2[0]);
                }
            });

            // Logs how many targets came back; this is 0 after a failed request.
            Log.d("FavoritesLog", Integer.toString(aisTargets.size()));

            // Only the first sorted target is used; the map is centred on its latitude and
            // longitude.
            if(aisTargets.size() != 0){
                AISTarget aisTarget = aisTargets.get(0);

                RalteRoApplication.getInstance().centerMap(aisTarget.getPos().getLat(), aisTarget.getPos().getLon());
            } else{
                // Shown both for an empty response and for a failed request.
                Toast.makeText(RalteRoApplication.getInstance(),
                        R.string.ais_favorites__vessel_not_found, Toast.LENGTH_LONG).show();
            }

        }
    }
}
