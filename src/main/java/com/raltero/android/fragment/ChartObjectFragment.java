/*
 * Shows one chart object's values as a list, with the object's name as the list header.
 * onCreateView inflates the shared list layout, darkened when the light state is nonzero, binds
 * the header label and hides the add button. onStart then reads the serialized object from the
 * fragment arguments and hands it to a new list adapter, which relies on the header label having
 * been bound in onCreateView first.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.ChartValueAdapter;
import com.raltero.android.model.ChartObject;

public class ChartObjectFragment extends ListFragment {
  
  private TextView headerLabel;
  
  private void showChartObject(ChartObject chartObject) {
    headerLabel.setText(chartObject.getObjectName());

    setListAdapter(new ChartValueAdapter(this.getActivity(), chartObject));

  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view;
    
    // Any nonzero light state takes the dark path. The inflater is cloned with a Holo theme
    // wrapper so that the widgets it inflates use that theme, and then the root, weather and
    // header areas are painted black.
    if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0)
    {
	    LayoutInflater dialogInflater = inflater;
	  	ContextThemeWrapper dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
	  	dialogInflater = dialogInflater.cloneInContext(dialogContext);
	  	view = dialogInflater.inflate(R.layout.activity_list, container, false);
	  	
	  	view.setBackgroundColor(Color.BLACK);
	  	view.findViewById(R.id.layout_weather).setBackgroundColor(Color.BLACK);
	  	view.findViewById(R.id.header).setBackgroundColor(Color.BLACK);
    }
    else
    {
    	view = inflater.inflate(R.layout.activity_list, container, false);
    }

    headerLabel = (TextView)view.findViewById(R.id.header_lbl);
    
    // The same layout is reused here, but this list is read-only, so its add button is removed
    // from the layout entirely.
    view.findViewById(R.id.add_button).setVisibility(View.GONE);

    
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    
    // This runs on every start, so the adapter is rebuilt each time the fragment becomes visible
    // again.
    Bundle bundle = getArguments();
    if (bundle != null) {
      ChartObject chartObject = (ChartObject)bundle.getSerializable("chartinfo_object_data");
      showChartObject(chartObject);
    }
  }

}
