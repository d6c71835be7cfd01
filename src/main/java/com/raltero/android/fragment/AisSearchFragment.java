/*
 * Lists AIS targets. On start the list shows the recent-target history from settings, newest
 * first. A search, started from the keyboard or through search(), fetches matching targets over
 * HTTP on a background task. The results are sorted by distance from the application's current
 * latitude and longitude, nearest first, and then replace the adapter's contents. The adapter is
 * only set in onActivityCreated, so results that arrive before then are sorted but not shown. Dark
 * styling is applied when the light-state setting is nonzero.
 */
package com.raltero.android.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raltero.android.ChartLibrary;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.AisTargetAdapter;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.AISTargetAndWeatherStationList;
import com.raltero.android.util.HttpHelper;
import com.raltero.android.util.UiUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AisSearchFragment extends ListFragment implements TextView.OnEditorActionListener{
    /**
     * Created in onActivityCreated with the history list; later searches swap its targets instead
     * of creating a new adapter.
     */
    private AisTargetAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
            LayoutInflater darkInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
            view = darkInflater.inflate(R.layout.search_layout, container, false);
            view.findViewById(R.id.search_box).setBackgroundColor(Color.BLACK);
            view.setBackgroundColor(Color.BLACK);
        }else {
            view = inflater.inflate(R.layout.search_layout, container, false);
        }

        bindSearchBox(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Repeats the dark styling from onCreateView and also blacks out the ListView, which can
        // only be fetched once the view exists.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
            getView().setBackgroundColor(Color.BLACK);
            getView().findViewById(R.id.search_box).setBackgroundColor(Color.BLACK);
            getActivity().setTheme(android.R.style.Theme_Holo);
            getListView().setBackgroundColor(Color.BLACK);
        }

        super.onActivityCreated(savedInstanceState);

        // History comes from the main activity's settings; a null array leaves the list empty.
        AISTarget[] recentAisTargets = RalteRoApplication.getInstance().getMainActivity().getSettings().getAisHistoryTargets();
        List<AISTarget> recentAisTargetList = new ArrayList<AISTarget>();

        // Add the history targets in reverse order
        if(recentAisTargets != null){
            // Walks from the last element down to index 0, so a history of [A, B, C] is shown as
            // C, B, A.
            for(int i = recentAisTargets.length-1; i >= 0; i--)
                recentAisTargetList.add(recentAisTargets[i]);
        }

        adapter = new AisTargetAdapter(getActivity(), recentAisTargetList, this);
        setListAdapter(adapter);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is consumed; returning false leaves every other action
        // to its default handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            UiUtils.hideKeyboard(getActivity(), v.getWindowToken());
            String keywords = v.getText().toString().trim();
            // Whitespace-only input starts no request, but the keyboard is still hidden and the
            // event still counts as handled.
            if(!keywords.isEmpty())
                new AisSearchTask().execute(keywords);
            return true;
        }
        return false;
    }

    /**
     * Bind search TextBox keyEventListeners
     * @param rootView Search layout
     */
    private void bindSearchBox(View rootView) {
        EditText searchBox = (EditText) rootView.findViewById(R.id.search_box);
        searchBox.setOnEditorActionListener(this);
    }

    /**
     * Search AIS targets with the given query.
     * @param query The search query
     */
    public void search(String query) {
        // Unlike the keyboard path, the query is passed on untrimmed and is sent even when empty.
        new AisSearchTask().execute(query);
    }

    /**
     * Runs one query: it shows a progress dialog on the UI thread, does the HTTP GET in the
     * background, then sorts and publishes the results on the UI thread.
     */
    private class AisSearchTask extends AsyncTask<String, Void, List<AISTarget>> {
        private ProgressDialog progress;
        @Override
        protected List<AISTarget> doInBackground(String... params) {
            List<AISTarget> targetList = null;
            try {
                String url = getString(R.string.search_ais_targets_url);
                // UTF-8 form encoding turns "MV Sea Star" into "MV+Sea+Star" before it is appended
                // to the configured URL.
                String query = URLEncoder.encode(params[0], "UTF-8");
                url += query;
                // The helper is built with the date_format resource and maps the GET response onto
                // AISTargetAndWeatherStationList.
                HttpHelper httpHelper = new HttpHelper(getString(R.string.date_format));
                AISTargetAndWeatherStationList result = httpHelper.request(url, null, "GET", AISTargetAndWeatherStationList.class);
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
            // Dismisses the dialog only if it is still showing.
            if(progress != null && progress.isShowing())
                progress.dismiss();
            // A failed request therefore empties the list shown instead of keeping the previous
            // results.
            if(aisTargets == null)
                aisTargets = new ArrayList<AISTarget>();
            // Sorts in ascending order of element 0 of GetDISTandBRGLoxodromBase for each target
            // against the application's current position. Both values are recomputed on every
            // comparison, so a target whose first element is 2.0 comes before one with 5.0.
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

            // adapter is still null if onActivityCreated has not run, and in that case the results
            // are dropped.
            if(adapter != null) {
                adapter.setTargets(aisTargets);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
