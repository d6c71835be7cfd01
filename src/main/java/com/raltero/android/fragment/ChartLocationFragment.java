/*
 * Shows chart object information for a latitude and longitude passed in the fragment arguments.
 * Each onStart reads "cursor_position_lat" and "cursor_position_lon" and runs FetchChartInfoTask.
 * The task converts them to screen coordinates and queries the main activity's chart layer in the
 * background. It then fills the header and list adapter on the UI thread through showChartInfo.
 * Without arguments nothing is fetched and the list stays empty.
 */
package com.raltero.android.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.ChartInfoAdapter;
import com.raltero.android.model.ChartInfo;
import com.raltero.android.util.ChartHitTester;

public class ChartLocationFragment extends ListFragment {

    private TextView headerLabel;

    public ChartLocationFragment() {
        super();
    }

    /**
     * A nonzero light state inflates the layout through a Holo-themed inflater and paints the main
     * areas black.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            LayoutInflater dark_inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));

            view = dark_inflater.inflate(R.layout.activity_list, container, false);

            view.setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.layout_weather).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.header).setBackgroundColor(Color.BLACK);
        } else
            view = inflater.inflate(R.layout.activity_list, container, false);

        headerLabel = (TextView) view.findViewById(R.id.header_lbl);
        // The shared list layout has an add button that this screen does not use.
        view.findViewById(R.id.add_button).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle extras = getArguments();
        // getDouble returns 0.0 for a missing key, so partial arguments still trigger a fetch at
        // that coordinate.
        if (extras != null) {
            new FetchChartInfoTask().execute(extras.getDouble("cursor_position_lat"), extras.getDouble("cursor_position_lon"));
        }
    }

    private void showChartInfo(ChartInfo info) {
        // Both values are rounded to four decimals, so 59.123456 shows as "59.1235".
        headerLabel.setText("Latitude:   " + String.format("%.4f", info.getLatitude()) + " Longitude: " + String.format("%.4f", info.getLongitude()));
        ChartInfoAdapter adapter = new ChartInfoAdapter(getActivity(), info);
        setListAdapter(adapter);
    }

    /**
     * The progress dialog is shown before the query and dismissed after it. A null result
     * dismisses the dialog but leaves the list unchanged.
     */
    private class FetchChartInfoTask extends AsyncTask<Double, Void, ChartInfo> {

        private ProgressDialog progressDialog;

        @Override
        protected ChartInfo doInBackground(Double... params) {
            int[] xy = ChartHitTester.toScreen(params[0], params[1]);
            return RalteRoApplication.getInstance().getMainActivity().getChartLayer().getFullObjInfo(xy[0], xy[1]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), null, "Fetching chartinformation...");
        }

        @Override
        protected void onPostExecute(ChartInfo result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (result != null) {
                showChartInfo(result);
            }
        }
    }
}
