/*
 * Builds the main settings screen and routes every tap on it through one onClick switch keyed by
 * view id. The Settings object is taken from the application in the constructor and shared with
 * the dialog listeners and the light-mode listener. The Pro send and internet AIS switches write
 * to it without saving in this class, while the external storage confirmation and light changes do
 * call saveSettings. The GRIB, polar and GPX entries open a premium details page instead of their
 * feature when the premium bundle is missing. After the switch, an AIS change either refreshes the
 * markers or stops AIS updates.
 */
package com.raltero.android.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;
import com.raltero.android.util.ResourceManager;
import com.raltero.android.util.UiUtils;

public class SettingsFragment extends Fragment implements View.OnClickListener{
  
  private Settings settings;
  
  private Switch aisInternetSwitch;
  private Switch proSendSwitch;
  private Switch externalStorageSwitch;
  private RadioGroup lightRadioGroup;
  
  /**
   * Runs when the user confirms the dialog. It flips the stored flag instead of reading the
   * switch, then mirrors the result back onto the switch. It clears the asset-copied and
   * old-charts-removed flags and saves them, so that initChartLibrary, called next, sees them
   * cleared; the map view is then refreshed.
   */
  private DialogInterface.OnClickListener externalStorageConfirmListener = new DialogInterface.OnClickListener() {
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
      settings.setExternalStorageEnabled(!settings.isExternalStorageEnabled());
      externalStorageSwitch.setChecked(settings.isExternalStorageEnabled());
    
      RalteRoApplication.getInstance().getSettings().setAssetsAlreadyCopied(false);
      RalteRoApplication.getInstance().getSettings().setOldChartsRemoved(false);
      RalteRoApplication.getInstance().saveSettings(RalteRoApplication.getInstance().getSettings());
      
      RalteRoApplication.getInstance().getMainActivity().initChartLibrary();
      RalteRoApplication.getInstance().refreshMapView();
    }
  };
  
  /**
   * The tap has already toggled the switch, so cancelling sets it back to the stored flag.
   */
  private DialogInterface.OnClickListener externalStorageCancelListener = new DialogInterface.OnClickListener() {
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
      externalStorageSwitch.setChecked(settings.isExternalStorageEnabled());
    }
  };
  
  /**
   * Settings are fetched only here, and every later read and write in this fragment goes through
   * this one reference.
   */
  public SettingsFragment() {
    this.settings = RalteRoApplication.getInstance().getSettings();
  }
  
  @Override
  public void onClick(View v) {
    // Only the internet AIS branch sets refresh. showAis carries that switch's new state to the
    // code that follows the switch statement.
    boolean refresh = false;
    boolean showAis = false;
    
    switch (v.getId()) {
    
    case R.id.pro_send_switch:
      // only in PRO version
      if (!RalteRoApplication.getInstance().hasPro()) {
        // Without Pro the tapped switch is forced back off and nothing is stored. bindViews also
        // hides the switch and gives it no listener in that case.
        proSendSwitch.setChecked(false);
        break;
      }
      
      boolean isChecked = ((Switch)v).isChecked();
      settings.setRalteroSendToSlave(isChecked);
      break;
      
    case R.id.external_storage:
      // No setting changes here. The confirm listener applies the change, and the cancel listener
      // undoes the toggle already shown on the switch.
      UiUtils.showDualConfirmDialog(getActivity(), R.string.settings__lbl__controls_external_storage_confirm_title,
      R.string.settings__lbl__controls_external_storage_confirm_msg, externalStorageConfirmListener, externalStorageCancelListener);
      break;
    
    case R.id.grib_menu:
      if (!RalteRoApplication.getInstance().hasPremiumBundle()) {
        // Each premium entry follows the same pattern: without the bundle it opens the premium
        // details page, otherwise it opens the feature itself.
        openFragment(new PremiumDetailsFragment());
      } else {
        RalteRoApplication.getInstance().showActionPanel(null);
      }
      break;
      
    case R.id.polar_menu:
      if (!RalteRoApplication.getInstance().hasPremiumBundle()) {
        openFragment(new PremiumDetailsFragment());
      } else {
        RalteRoApplication.getInstance().showActionSelector(null);
      }
      break;
      
    case R.id.export_gpx:
      if (!RalteRoApplication.getInstance().hasPremiumBundle()) {
        openFragment(new PremiumDetailsFragment());
      } else {
        Fragment fragment = new GpxExportFragment();
        openFragment(fragment);
      }
      break;
    
    case R.id.ais_internet_ais:
      // Unlike the Pro case, a missing feature here also opens the premium details page, after
      // switching the control back off.
      if (!RalteRoApplication.getInstance().hasInternetAis()) {
        ((Switch)v).setChecked(false);
        RalteRoApplication.getInstance().showFragment(new PremiumDetailsFragment());
        break;
      }
      
      showAis = ((Switch)v).isChecked();
      settings.setAis_internet_ais_enabled(showAis);
      // Setting refresh makes the code after the switch act on showAis.
      refresh = true;
      break;
      
    case R.id.produtcs_charts:
      // This declaration is in the switch's shared scope, so the cases below assign to the same
      // variable. The one in the GPX branch is scoped to its own else block.
      Fragment fragment = new ProductInstallationFragment();
      openFragment(fragment);
      break;
    
    case R.id.produtcs_premium:
      fragment = new PremiumDetailsFragment();
      openFragment(fragment);
      break;
    
    case R.id.produtcs_account:
      fragment = new AccountFragment();
      openFragment(fragment);
      break;
        
    case R.id.social_aislist_favorites2:
      Fragment fav = new FavoritesFragment();      
      openFragment(fav);
      break;
    
    case R.id.display_chart:
      openFragment(new ChartSettingsFragment());
      break;
      
    case R.id.display_instrument:
      openFragment(new InstrumentSettingsFragment());
      break;
      
    case R.id.display_ais:
      openFragment(new AisSettingsFragment());
      break;
      
    case R.id.display_units:
      openFragment(new UnitSettingsFragment());
      break;
    }
    
    // Turning AIS on refreshes the map markers, and turning it off stops AIS updates. Every other
    // case leaves refresh false and skips this block.
    if (refresh) {
      if (showAis) {
        RalteRoApplication.getInstance().refreshMarkers();
      } else {
        RalteRoApplication.getInstance().getMainActivity().stopAisUpdates();
      }
    }
    
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.settings_layout, container, false);
   
    // Any nonzero light state, dusk or night, paints the root black. bindViews then darkens the
    // individual rows as well.
    if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() !=0 )
      view.setBackgroundColor(Color.BLACK);
    
    bindViews(view);
    return view;
  }
  
  private void bindViews(View view) {   
    
    view.findViewById(R.id.produtcs_charts).setOnClickListener(this);
    
    view.findViewById(R.id.produtcs_premium).setOnClickListener(this);
    
    view.findViewById(R.id.produtcs_account).setOnClickListener(this);
    
    aisInternetSwitch = (Switch)view.findViewById(R.id.ais_internet_ais);
    // Shows the stored AIS flag only when the feature is owned. Otherwise the switch shows off,
    // but the stored flag is left as it is.
    if(RalteRoApplication.getInstance().hasInternetAis())
      aisInternetSwitch.setChecked(settings.isAis_internet_ais_enabled());
    else
      aisInternetSwitch.setChecked(false);
    aisInternetSwitch.setOnClickListener(this);
    
    proSendSwitch = (Switch)view.findViewById(R.id.pro_send_switch);
    // prepare pro only control
    if (RalteRoApplication.getInstance().hasPro()) {
      proSendSwitch.setChecked(settings.isRalteroSendToSlave());
      proSendSwitch.setOnClickListener(this);
    }
    else{
      proSendSwitch.setVisibility(View.GONE);
      proSendSwitch.setChecked(false);
    }
    
    externalStorageSwitch = (Switch)view.findViewById(R.id.external_storage);
    externalStorageSwitch.setChecked(settings.isExternalStorageEnabled());
    // The switch is hidden when ResourceManager reports external storage as not enabled, but it
    // still gets its click listener.
    if (!ResourceManager.getInstance().isExternalStorageEnabled()) {
      externalStorageSwitch.setVisibility(View.GONE);
    }
    externalStorageSwitch.setOnClickListener(this);
    
    
    view.findViewById(R.id.export_gpx).setOnClickListener(this);
    
    view.findViewById(R.id.polar_menu).setOnClickListener(this);
    
    view.findViewById(R.id.grib_menu).setOnClickListener(this);
    
    lightRadioGroup = (RadioGroup)view.findViewById(R.id.radio_group_light);
    // check() runs before the listener is attached, so showing the stored state does not trigger a
    // save or a drawer refresh.
    lightRadioGroup.check(getSelectedLightId());
    lightRadioGroup.setOnCheckedChangeListener(lightChangeListener);
    
    view.findViewById(R.id.display_chart).setOnClickListener(this);
    view.findViewById(R.id.display_instrument).setOnClickListener(this);
    view.findViewById(R.id.display_ais).setOnClickListener(this);
    view.findViewById(R.id.display_units).setOnClickListener(this);
    view.findViewById(R.id.social_aislist_favorites2).setOnClickListener(this);
   
    //set background color - night mode
    if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() !=0){
    	
    	// Each row is painted black one by one, so a row added to the layout needs its own line
    	// here to match night mode.
    	view.findViewById(R.id.produtcs_charts).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.produtcs_premium).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.produtcs_account).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.ais_internet_ais).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.external_storage).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.export_gpx).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.polar_menu).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.grib_menu).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.display_chart).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.layout_group_light).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.display_instrument).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.display_ais).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.display_units).setBackgroundColor(Color.BLACK);
	    view.findViewById(R.id.social_aislist_favorites2).setBackgroundColor(Color.BLACK);
    }

    // add version
    String version = UiUtils.getAppVersionName();
    TextView textItem = (TextView)view.findViewById(R.id.app_version);
    // The label comes from resources, followed by a space and the version name, for example
    // "Version 2.1".
    textItem.setText(getString(R.string.settings__lbl__app_version) + " " + version);

  }

  /**
   * Maps light state 0, 1 and 2 to the day, dusk and night buttons. Any other value falls back to
   * day.
   */
  private int getSelectedLightId() {
    int id = R.id.light_day;
    switch (settings.getSelected_light_state()) {
    case 0:
      id = R.id.light_day;
      break;
      
    case 1:
      id = R.id.light_dusk;
      break;
    
    case 2:
      id = R.id.light_night;
      break;
    }
    return id;
  }
 
  /**
   * A field initializer, so although it is written after bindViews it is already set when
   * bindViews attaches it. It stores the checked button as 0, 1 or 2, saves at once and refreshes
   * the drawer. An id outside the three leaves the state unchanged but still saves.
   */
  private RadioGroup.OnCheckedChangeListener lightChangeListener = new RadioGroup.OnCheckedChangeListener() {
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      switch(checkedId) {
      case R.id.light_day:
        settings.setSelected_light_state(0);
        break;
        
      case R.id.light_dusk:
        settings.setSelected_light_state(1);
        break;
      
      case R.id.light_night:
        settings.setSelected_light_state(2);
        break;
      }
      
      RalteRoApplication.getInstance().saveSettings(settings);
      RalteRoApplication.getInstance().refreshDrawer();
    }
  };
  
  /**
   * All navigation from this screen goes through the application's showFragment.
   */
  private void openFragment(Fragment fragment){
      RalteRoApplication.getInstance().showFragment(fragment);
   }
  
}
