/*
 * Edits one NMEA connection setting, read from the fragment arguments under selected_object, and
 * controls its live connection. bindViews fills the name, host, port, user and password fields and
 * six switches from that setting, builds a listener that writes incoming sentences into the status
 * line, and runs updateConnectionStatus to read the state of the matching TCP or UDP connection
 * from the main activity. In onClick the data switches refuse to turn on position or VDO, AIS,
 * heading or soundings data while any setting in the shared list already uses it; accepted changes
 * update the setting and call reconnect. Every click ends by saving the shared settings, and
 * delete removes the setting through the main activity after a confirm dialog.
 */
package com.raltero.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.NmeaSetting;
import com.raltero.android.model.Settings;
import com.raltero.android.util.NmeaConnection;
import com.raltero.android.util.NmeaTcpClient;
import com.raltero.android.util.TcpNmeaConnection;
import com.raltero.android.util.UdpClientThread;
import com.raltero.android.util.UdpNmeaConnection;
import com.raltero.android.util.UiUtils;

/**
 * Fragment für Tools->NMEA->Connections
 */
public class NmeaSettingFragment extends Fragment implements View.OnClickListener {

	private Switch useNmeaSwitch;
	private Switch usePosDataSwitch;
	private Switch useAisDataSwitch;
	private Switch useHeadingDataSwitch;
	private Switch useDbtDataSwitch;
	private Switch useVdoDataSwitch;

	private EditText connectionNameEdit;
	private EditText hostEdit;
	private EditText portEdit;
	private EditText userEdit;
	private EditText passwordEdit;
	private TextView connectionStatusView;
	/**
	 * Layout label text plus a space, captured once in bindViews; every text written to
	 * connectionStatusView starts with it.
	 */
	private String statusPrefix;
	private LinearLayout nmeaSettingLayout;

	/**
	 * Shared settings object taken from the application at construction; the exclusivity checks
	 * read its NMEA setting list and onClick saves it.
	 */
	private Settings settings;
	/**
	 * The setting being edited; bindViews dereferences it, so the fragment needs a selected_object
	 * argument before its view is created.
	 */
	private NmeaSetting nmeaSetting;
	/**
	 * Attached to a live TCP or UDP worker by updateConnectionStatus so received sentences replace
	 * the status text.
	 */
	private NmeaConnection.NmeaSentenceListener statusListener;


    public NmeaSettingFragment() {
		settings = RalteRoApplication.getInstance().getSettings();
	}

	/**
	 * Prüft ob bei einer der vorhandenen NMEA-Settings "HeadingData" aktiviert ist
	 */
	private boolean isHeadingDataUsed() {
		for (NmeaSetting setting : this.settings.getNmeaSettingList()) {
			if (setting.isUseHeadingData())
				return true;
		}
		return false;
	}

	/**
	 * Prüft ob bei einer der vorhandenen NMEA-Settings entweder "PositionData" oder "VDOData" aktiviert ist
	 */
	private boolean isPositionDataUsed() {
		for (NmeaSetting setting : this.settings.getNmeaSettingList()) {
			// Position and VDO share this check, so while either flag is on in any setting,
			// neither switch can be turned on.
			if (setting.isUsePositionData() || setting.isUseVDOData())
				return true;
		}
		return false;
	}

	/**
	 * Prüft ob bei einer der vorhandenen NMEA-Settings "SoundingData" aktiviert ist
	 */
	private boolean isSoundingsDataUsed() {
		for (NmeaSetting setting : this.settings.getNmeaSettingList()) {
			if (setting.isUseSoundingsData())
				return true;
		}
		return false;
	}

	/**
	 * Copies the connection fields into the setting and saves all settings
	 */
	private void saveSettings() {
		// Copies the five text fields into the setting, keeping the port as the entered string,
		// then saves the application's whole Settings object and shows a toast, which needs the
		// view to exist.
		this.nmeaSetting.setName(this.connectionNameEdit.getText().toString());
		this.nmeaSetting.setHostname(this.hostEdit.getText().toString());
		this.nmeaSetting.setPort(this.portEdit.getText().toString());
		this.nmeaSetting.setUsername(this.userEdit.getText().toString());
		this.nmeaSetting.setPassword(this.passwordEdit.getText().toString());
		RalteRoApplication.getInstance().saveSettings(RalteRoApplication.getInstance().getSettings());
		Toast.makeText(getView().getContext(), R.string.settings_nmea__lbl__nmea_save_msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Displays the connection status and registers the status listener
	 */
	private void updateConnectionStatus() {
		String status = getString(R.string.settings_nmea__lbl__state_not_connected);
		// Any type other than TCP is handled as UDP, and each cast depends on the main activity
		// holding the matching connection class for this id.
		NmeaSetting.NMEA_TYPE nmeaType = this.nmeaSetting.getType();
		// The status becomes connected only when NMEA is globally on, a worker exists and it
		// reports fresh data for TCP or active receiving for UDP; in every other case, including
		// no connection for this id, the not-connected text stays.
		if (nmeaType == NmeaSetting.NMEA_TYPE.TCP) {
			TcpNmeaConnection conn = (TcpNmeaConnection) RalteRoApplication.getInstance().getMainActivity().getConnectionById(this.nmeaSetting.getId());
			if (conn != null) {

				NmeaTcpClient client = conn.getWorker();
				if (settings.isNmeaOnOff() && client != null && client.isDataFresh()) {
					status = getString(R.string.settings_nmea__lbl__state_connected);
					// Once registered, later sentences overwrite the connected text with the raw
					// sentence.
					client.setStatusListener(statusListener);
				}
			}
		} else {
			UdpNmeaConnection conn = (UdpNmeaConnection) RalteRoApplication.getInstance().getMainActivity().getConnectionById(this.nmeaSetting.getId());
			if (conn != null) {

				UdpClientThread client = conn.getWorker();
				if (this.settings.isNmeaOnOff() && client != null && client.isReceiving()) {
					status = getString(R.string.settings_nmea__lbl__state_connected);
					client.setStatusCallback(statusListener);
				}
			}
		}
		this.connectionStatusView.setText(statusPrefix + "" + status);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		switch (id) {
			case R.id.use_nmea: {
				boolean isChecked = ((Switch) view).isChecked();
				nmeaSetting.setConnected(isChecked);
				// The connection is looked up before any connect call and is only used in the off
				// branch to stop it; saveSettings runs first so the typed fields are stored before
				// connecting.
				final NmeaConnection nmeaConnection = RalteRoApplication.getInstance().getMainActivity().getConnectionById(this.nmeaSetting.getId());
				saveSettings();
				if (isChecked) {
					// Turning one connection on also switches NMEA on globally, then the main
					// activity connects the sources and the status line is read again.
					RalteRoApplication.getInstance().getSettings().setNmeaOnOff(true);
					RalteRoApplication.getInstance().getMainActivity().connectNmeaSources();
					RalteRoApplication.getInstance().refreshNavigation();
					updateConnectionStatus();
				} else {
					if (nmeaConnection != null) {
						nmeaConnection.stop();
					}
					RalteRoApplication.getInstance().refreshNavigation();
				}
				break;
			}
			case R.id.use_pos_data: {
				boolean isChecked = ((Switch) view).isChecked();
				// Turning position data on is refused, with a toast and the switch reset, when any
				// setting already uses position or VDO data; turning it off always passes.
				if (isPositionDataUsed() && isChecked) {
					Toast.makeText(getView().getContext(), R.string.settings_nmea__lbl__nmea_position_already_used, Toast.LENGTH_SHORT).show();
					((Switch) view).setChecked(false);
				} else {
					this.nmeaSetting.setUsePositionData(isChecked);
					RalteRoApplication.getInstance().refreshNavigation();
					reconnect();

				}
				break;
			}
			case R.id.use_vdo_data: {
				boolean isChecked = ((Switch) view).isChecked();
				if (isPositionDataUsed() && isChecked) {
					Toast.makeText(getView().getContext(), R.string.settings_nmea__lbl__nmea_position_already_used, Toast.LENGTH_SHORT).show();
					((Switch) view).setChecked(false);
				} else {
					this.nmeaSetting.setUseVDOData(isChecked);
					RalteRoApplication.getInstance().refreshNavigation();
					reconnect();
				}
				break;
			}
			case R.id.use_ais_data: {
				boolean isChecked = ((Switch) view).isChecked();
				if (isAisDataUsed() && isChecked) {
					Toast.makeText(getView().getContext(), R.string.settings_nmea__lbl__nmea_ais_already_used, Toast.LENGTH_SHORT).show();
					((Switch) view).setChecked(false);
				} else {
					this.nmeaSetting.setUseAisData(isChecked);
					// AIS use is mirrored into the global setUseNmeaForAis flag, so turning it off
					// here also clears that flag.
					this.settings.setUseNmeaForAis(isChecked);
					reconnect();
				}
				break;
			}
			case R.id.use_heading_data: {
				boolean isChecked = ((Switch) view).isChecked();
				if (isHeadingDataUsed() && isChecked) {
					Toast.makeText(getView().getContext(), R.string.settings_nmea__lbl__nmea_heading_already_used, Toast.LENGTH_SHORT).show();
					((Switch) view).setChecked(false);
				} else {
					this.nmeaSetting.setUseHeadingData(isChecked);
					reconnect();
				}
				break;
			}
			case R.id.use_dbt_data: {
				boolean isChecked = ((Switch) view).isChecked();
				if (isSoundingsDataUsed() && isChecked) {
					Toast.makeText(getView().getContext(), R.string.settings_nmea__lbl__nmea_sounding_already_used, Toast.LENGTH_SHORT).show();
					((Switch) view).setChecked(false);
				} else {
					this.nmeaSetting.setUseSoundingsData(isChecked);
					reconnect();
				}
				break;
			}
			case R.id.save_nmea: {
				saveSettings();
				break;
			}
			case R.id.delete_nmea: {
				// The dialog only opens here; removal happens in deleteDialogListener.
				UiUtils.showConfirmDialog(getActivity(), R.string.settings_nmea__lbl__nmea_delete_title, R.string.settings_nmea__lbl__nmea_delete_msg, this.deleteDialogListener);
				break;
			}
		}
		// save settings
		RalteRoApplication.getInstance().saveSettings(settings);
	}

	/**
	 * Obtengo la vista; diferencio entre light y dark
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bd = getArguments();
		if (bd != null) {
			// Read before bindViews below, which fills every field from nmeaSetting.
			this.nmeaSetting = (NmeaSetting) bd.getSerializable("selected_object");
		}
		View view;
		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
			// clone the inflater using the ContextThemeWrapper
			LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
			// inflate the layout using the cloned inflater, not default inflater
			view = localInflater.inflate(R.layout.submenu_nmea_layout, container, false); // inflate the layout
			view.setBackgroundColor(Color.BLACK);
		}else{
			view = inflater.inflate(R.layout.submenu_nmea_layout, container, false);
		}
		bindViews(view);
		return view;
	}

	/**
	 * Leo el NMEA Setting seleccionado de los argumentos
	 */
	@Override
	public void onStart() {
		super.onStart();

		// onStart runs after onCreateView, so the argument is read a second time and nmeaSetting
		// is reassigned; the views are not refilled.
		Bundle bd = getArguments();
		if (bd != null) {
			this.nmeaSetting = (NmeaSetting) bd.getSerializable("selected_object");
		}
	}

	/**
	 * Asigna las vistas del layout, sus valores y los listeners
	 */
	private void bindViews(View view) {
		nmeaSettingLayout = (LinearLayout) view.findViewById(R.id.nmea_setting_layout);

		this.useNmeaSwitch = (Switch) view.findViewById(R.id.use_nmea);
		this.usePosDataSwitch = (Switch) view.findViewById(R.id.use_pos_data);
		this.useAisDataSwitch = (Switch) view.findViewById(R.id.use_ais_data);
		this.useHeadingDataSwitch = (Switch) view.findViewById(R.id.use_heading_data);
		this.useDbtDataSwitch = (Switch) view.findViewById(R.id.use_dbt_data);
		this.useVdoDataSwitch = (Switch) view.findViewById(R.id.use_vdo_data);

		TextView vw = (TextView) view.findViewById(R.id.delete_nmea);
		vw.setOnClickListener(this);
		vw = (TextView) view.findViewById(R.id.save_nmea);
		vw.setOnClickListener(this);

		this.connectionNameEdit = (EditText) view.findViewById(R.id.connectionName);
		this.hostEdit = (EditText) view.findViewById(R.id.host);
		this.portEdit = (EditText) view.findViewById(R.id.port);
		this.userEdit = (EditText) view.findViewById(R.id.user);
		this.passwordEdit = (EditText) view.findViewById(R.id.password);

		this.connectionNameEdit.setText(this.nmeaSetting.getName());
		this.hostEdit.setText(this.nmeaSetting.getHostname());
		this.portEdit.setText(this.nmeaSetting.getPort());
		this.userEdit.setText(this.nmeaSetting.getUsername());
		this.passwordEdit.setText(this.nmeaSetting.getPassword());

		this.connectionStatusView = (TextView) view.findViewById(R.id.connection_status);
		// Captured before updateConnectionStatus first writes to this view below, so the prefix is
		// the layout label and not a status.
		this.statusPrefix = this.connectionStatusView.getText() + " ";

		this.statusListener = new NmeaConnection.NmeaSentenceListener() {
			@Override
			public void onSentence(final String nmeaString) {
				// With no activity or a null sentence nothing is shown; otherwise the text is set
				// on the UI thread and any exception from the view is swallowed.
				if (getActivity() != null) {
					if (nmeaString != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									connectionStatusView.setText(statusPrefix + "" + nmeaString);
								} catch (Exception x) {
								}
							}
						});
					}
				}
			}
		};

		updateConnectionStatus();

		// These are click listeners, so the setChecked calls below do not trigger onClick; only
		// user taps do.
		this.useNmeaSwitch.setOnClickListener(this);
		this.usePosDataSwitch.setOnClickListener(this);
		this.useAisDataSwitch.setOnClickListener(this);
		this.useHeadingDataSwitch.setOnClickListener(this);
		this.useDbtDataSwitch.setOnClickListener(this);
		// Without a pilot the VDO switch gets no listener and is disabled and hidden, though its
		// checked state is still set below.
		if (RalteRoApplication.getInstance().hasPilot()) {
			this.useVdoDataSwitch.setOnClickListener(this);
		} else {
			this.useVdoDataSwitch.setEnabled(false);
			this.useVdoDataSwitch.setVisibility(View.GONE);
		}

		this.useNmeaSwitch.setChecked(nmeaSetting.isConnected());
		this.usePosDataSwitch.setChecked(nmeaSetting.isUsePositionData());
		this.useAisDataSwitch.setChecked(nmeaSetting.isUseAisData());
		this.useHeadingDataSwitch.setChecked(nmeaSetting.isUseHeadingData());
		this.useDbtDataSwitch.setChecked(nmeaSetting.isUseSoundingsData());
		this.useVdoDataSwitch.setChecked(nmeaSetting.isUseVDOData());
		// The whole settings block is hidden while NMEA is globally off.
		setLayoutVisible(this.settings.isNmeaOnOff());

		if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
			nmeaSettingLayout.setBackgroundColor(Color.BLACK);
			view.findViewById(R.id.nmea_setting_inner_layout).setBackgroundColor(Color.BLACK);
			view.findViewById(R.id.nmea_preference_layout).setBackgroundColor(Color.BLACK);
			view.findViewById(R.id.nmea_setting_usenmea_layout).setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Prüft ob bei einer der vorhandenen NMEA-Settings "AisData" aktiviert ist
	 */
	private boolean isAisDataUsed() {
		for (NmeaSetting setting : this.settings.getNmeaSettingList()) {
			if (setting.isUseAisData())
				return true;
		}
		return false;
	}

	/**
	 * Called back by the confirm dialog opened from the delete button; the main activity removes
	 * the setting.
	 */
	private DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			RalteRoApplication.getInstance().getMainActivity().removeNmeaSetting(nmeaSetting);
		}
	};

	/**
	 * Does nothing unless a connection exists for this id and the setting is marked connected;
	 * then it stops the connection, hands it the edited setting and restarts it, and only TCP and
	 * UDP connections have a restart call here.
	 */
	public void reconnect() {
		NmeaConnection nmeaConnection = RalteRoApplication.getInstance().getMainActivity().getConnectionById(nmeaSetting.getId());

		if (nmeaConnection != null) {
			if (nmeaSetting.isConnected()) {
				nmeaConnection.stop();
				nmeaConnection.setSetting(nmeaSetting);
				if (nmeaConnection instanceof TcpNmeaConnection) {
					((TcpNmeaConnection) nmeaConnection).restart();
				} else if (nmeaConnection instanceof UdpNmeaConnection) {
					((UdpNmeaConnection) nmeaConnection).restart();
				}
			}
		}
	}

	private void setLayoutVisible(boolean b) {
		if (b) {
			nmeaSettingLayout.setVisibility(View.VISIBLE);
		} else {
			nmeaSettingLayout.setVisibility(View.GONE);
		}
	}
}
