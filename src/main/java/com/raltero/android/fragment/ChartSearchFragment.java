/*
 * Searches chart objects by keyword. The keyboard's search action starts a background task that
 * calls ChartLibrary.searchChart with the query and the application's current latitude and
 * longitude. The results replace the list's adapter. Unlike the AIS search, there is no adapter
 * until the first search completes, and every completed search builds a new one. Dark styling is
 * applied when the light-state setting is nonzero.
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
import com.raltero.android.adapter.ChartSearchAdapter;
import com.raltero.android.model.ChartSearchObject;
import com.raltero.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ChartSearchFragment extends ListFragment implements TextView.OnEditorActionListener {
    /**
     * Replaced by a fresh adapter at the end of every search.
     */
    private ChartSearchAdapter adapter;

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
        // Blacks out the list view, which only exists once the view has been created.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
            getView().setBackgroundColor(Color.BLACK);
            getView().findViewById(R.id.search_box).setBackgroundColor(Color.BLACK);
            getActivity().setTheme(android.R.style.Theme_Holo);
            getListView().setBackgroundColor(Color.BLACK);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; whitespace-only text hides the keyboard but starts
        // no search.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            UiUtils.hideKeyboard(getActivity(), v.getWindowToken());
            String keywords = v.getText().toString().trim();
            if(!keywords.isEmpty())
                new ChartSearchTask().execute(keywords);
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
     * Runs one chart query, with a progress dialog shown before it and dismissed after it on the
     * UI thread.
     */
    private class ChartSearchTask extends AsyncTask<String, Void, List<ChartSearchObject>> {
        private ProgressDialog progress;
        @Override
        protected List<ChartSearchObject> doInBackground(String... params) {
            List<ChartSearchObject> objectList = new ArrayList<ChartSearchObject>();

            // The search goes through ChartLibrary with no network request. Its result array is
            // copied into a list element by element, so an empty array gives an empty list.
            ChartSearchObject[] objects = ChartLibrary.searchChart(params[0], RalteRoApplication.getInstance().getLatitude(),
                    RalteRoApplication.getInstance().getLongitude());
            for(int i = 0; i < objects.length; i++)
                objectList.add(objects[i]);

            return objectList;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), null, "Searching chart...");
        }

        @Override
        protected void onPostExecute(List<ChartSearchObject> chartSearchObjects) {
            if(progress != null && progress.isShowing())
                progress.dismiss();

            if(chartSearchObjects == null)
                return;

            // An empty result still builds a new adapter, which clears the earlier matches from
            // the list.
            adapter = new ChartSearchAdapter(getActivity(), chartSearchObjects);
            setListAdapter(adapter);
        }
    }
}
