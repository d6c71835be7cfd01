/*
 * Shows one grib's details and lets the user rename it, delete it with its file, or download it
 * again. The grib comes from saved state or the fragment arguments; bindViews wires the views and
 * listeners once, and updateViews fills them from the current grib. The update button runs one of
 * two background tasks, chosen by whether the grib is GFS. Both share progressDialog: they show it
 * in onPreExecute, feed it percent progress, and on success load the new file, store it through
 * GribTable, replace the grib field and refresh the views. A non-zero light state switches to the
 * Holo theme with black backgrounds.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.raltero.android.ChartLibrary;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.data.storage.GribTable;
import com.raltero.android.model.GfsImport;
import com.raltero.android.model.Grib;
import com.raltero.android.model.Settings;
import com.raltero.android.util.Base64Util;
import com.raltero.android.util.ResourceManager;
import com.raltero.android.util.UiUtils;
import com.raltero.android.util.executer.DownloadGfsHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment to edit or view properties of a Grib
 */
public class GribInfoFragment extends Fragment implements OnClickListener, OnEditorActionListener {

	private TextView nameLabel;
	private EditText nameEdit;
	private TextView urlView;
	private TextView typeView;
	private TextView startDateView;
	private TextView endDateView;
	private TextView sizeView;
	/**
	 * Hidden when the grib has no URL; otherwise clicks go to onClick.
	 */
	private TextView updateButton;
	
	/**
	 * Null until restored from saved state or arguments. onEditorAction renames it in place, and a
	 * successful download replaces it with the newly loaded grib.
	 */
	private Grib grib;
	
	/**
	 * Both download paths set this before executing their task, and the task callbacks show,
	 * update and dismiss it.
	 */
	ProgressDialog progressDialog;
	private Settings settings;
	
	public GribInfoFragment() {
		// Settings are fetched once here, and every later light-state check reads this object.
		this.settings = RalteRoApplication.getInstance().getSettings();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Non-zero light state means dark mode: black root background and the Holo theme on the
		// activity.
		if(settings.getSelected_light_state() != 0) {
			getView().setBackgroundColor(Color.BLACK);
			getActivity().setTheme(android.R.style.Theme_Holo);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view;
		if(settings.getSelected_light_state() != 0) {
			// The inflater is cloned with a Holo theme wrapper so the inflated views take the dark
			// theme.
			Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
			LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
			view = localInflater.inflate(R.layout.dialog_grib_info, container, false);	
			view.setBackgroundColor(Color.BLACK);
		} else {
			 view = inflater.inflate(R.layout.dialog_grib_info, container, false);
		}
		if (savedInstanceState != null)
			this.grib  = savedInstanceState.getParcelable("selected_object");
		// On a fresh start grib is still null at this point, so bindViews attaches the update
		// listener. updateViews hides the button later if the URL is null.
		bindViews(view);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Arguments give the grib on the first start only; later starts keep the renamed or
			// updated one (or the one restored from saved state in onCreateView).
			if (this.grib == null) {
				this.grib = arguments.getParcelable("selected_object");
			}
			// The views are filled only when arguments exist.
			updateViews();
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		// Only the Done action is handled; other actions return false so default handling
		// continues.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			UiUtils.hideKeyboard(getActivity(), v.getWindowToken());
			// Focus moves to the label so the edit field loses focus.
			nameLabel.requestFocus();
			
			if (v == nameEdit) {
				String newName = v.getText().toString().trim();
				// The name is trimmed first, so "  Wind " becomes "Wind". An empty result raises
				// an alert and restores the field; a name equal to the current one saves nothing.
				if (!newName.isEmpty()) {
					if(!newName.equals(grib.getName())) {
						String prevName = grib.getName();
						grib.setName(newName);
						// The old name is passed along with the renamed grib.
						RalteRoApplication.getInstance().saveGrib(grib,prevName);
					}
				} else {
					UiUtils.showAlert(getActivity(), R.string.grib_info__empty_grib);
					v.setText(grib.getName());
				}
			}
			// Done is consumed even when it comes from a view other than nameEdit.
			return true;
		}
		
		return false;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.delete_grib:
			UiUtils.showConfirmDialog(getActivity(),
					R.string.grib_info__lbl__grib_delete_title,
					R.string.grib_info__lbl__grib_delete_msg,
					deleteListener);
			break;
			
		case R.id.update_grib:
			
			// GFS gribs are rebuilt from their stored import settings; other gribs are fetched
			// again from their URL with their auth flag.
			if(grib.isGfs()) {
				downloadGfs(); 
			} else {
				downloadGrib(grib.getUrl(), grib.isAuth()); 
			}
			
			break;	
		}
	}
	
	/**
	 * Runs when the delete confirmation is accepted. A null name with POP_BACK_STACK_INCLUSIVE
	 * pops every back-stack entry.
	 */
	private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			deleteGrib();
			getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
	};
	
	private void deleteGrib() {
		// The file is removed only for a non-empty filename that exists. The database row is
		// deleted in every case.
		if(grib.getFilename() != null && !grib.getFilename().equals("")) {
			File file = new File(grib.getFilename());
			
			if(file.exists()) {
				file.delete();
			}
		}
		
		final GribTable table = new GribTable();
		table.deleteGrib(grib);
	}
	
	/**
	 * Bind views to the corresponding objects
	 * 
	 * @param view
	 */
	private void bindViews(View view) {
		nameLabel = (TextView) view.findViewById(R.id.name_lbl);
		nameEdit = (EditText) view.findViewById(R.id.grib_name);
		nameEdit.setOnEditorActionListener(this);
		
		urlView = (TextView) view.findViewById(R.id.grib_info_url);
		typeView = (TextView) view.findViewById(R.id.grib_info_type);
		startDateView = (TextView) view.findViewById(R.id.grib_info_startdate);
		endDateView = (TextView) view.findViewById(R.id.grib_info_enddate);
		sizeView = (TextView) view.findViewById(R.id.grib_info_size);
		
		updateButton = (TextView) view.findViewById(R.id.update_grib);
		if(grib != null && grib.getUrl() == null) {
			updateButton.setVisibility(View.INVISIBLE);
		} else {
			updateButton.setOnClickListener(this);
		}

		view.findViewById(R.id.delete_grib).setOnClickListener(this);

		// Dark mode gives each bound view and both buttons a black background.
		if(settings.getSelected_light_state() != 0) {
			nameLabel.setBackgroundColor(Color.BLACK);
			nameEdit.setBackgroundColor(Color.BLACK);
			urlView.setBackgroundColor(Color.BLACK);
			typeView.setBackgroundColor(Color.BLACK);
			startDateView.setBackgroundColor(Color.BLACK);
			endDateView.setBackgroundColor(Color.BLACK);
			sizeView.setBackgroundColor(Color.BLACK);
			view.findViewById(R.id.delete_grib).setBackgroundColor(Color.BLACK);
			view.findViewById(R.id.update_grib).setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Update views with current grib properties
	 */
	private void updateViews() {
		// Requires grib to be set; it is called from onStart after the arguments are read and
		// after each successful download.
		nameEdit.setText(grib.getName());
		
		if(grib != null && grib.getUrl() == null) {
			urlView.setText("N/A");
			updateButton.setVisibility(View.INVISIBLE);
		} else {
			urlView.setText(String.valueOf(grib.getUrl()));
		}
		
		typeView.setText(String.valueOf(grib.getType()));
		
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		
		// Start and end are seconds since the epoch, so multiplying by 1000L gives milliseconds,
		// e.g. 3600 becomes 3600000. They are formatted as "yyyy-MM-dd HH:mm" in the device's
		// default time zone.
		cal.setTimeInMillis(grib.getStartDate() * 1000L);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
		String startDate = formatter.format(cal.getTime());
		
		cal.setTimeInMillis(grib.getEndDate() * 1000L);
		String endDate = formatter.format(cal.getTime());

		startDateView.setText(String.valueOf(startDate));
		endDateView.setText(String.valueOf(endDate));
		
		// The size is already in megabytes, since the downloads store bytes divided by 1000 twice.
		sizeView.setText(grib.getFileSize() + " MB");
	}

	private void downloadGrib(String url, boolean auth) {
		progressDialog =new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(
				R.string.grib_list__lbl__grib_download_downloading));
		// The bar stays indeterminate until the first progress update gives it a max of 100.
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling the dialog, for example with back, triggers the listener below, which cancels
		// the task with interruption.
		progressDialog.setCancelable(true);
		
		final GribDownloadTask downloadTask = new GribDownloadTask(getActivity(),auth);
		downloadTask.execute(url);

		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloadTask.cancel(true);
			}
		});
	}
	
	private void downloadGfs() {
		
		progressDialog =new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(
				R.string.grib_list__lbl__grib_download_downloading));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		
		// Kept for the result, which may come after this screen has been left.
		final Context context = getActivity();
		// The handler is given the hour count from the grib's GfsImport. Its overridden callbacks
		// run on the UI thread.
		final DownloadGfsHandler downloadTask = new DownloadGfsHandler(context,grib.getGfsImport().getHoursToDownload()) {
			
			
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
			}
			
			@Override
			protected void onPostExecute(GfsImport gfsImport) {
				Log.i("GribListFragment", "Result from gfs download=" + gfsImport);
				progressDialog.dismiss();
				
				// A non-empty result string is an error message, appended to the error text.
				if(gfsImport != null && gfsImport.getResult() != null && !gfsImport.getResult().equals("")) {
					 
					 Toast.makeText(
							 context,
								context.getString(
										R.string.grib_list__lbl__grib_download_error) + gfsImport.getResult(), Toast.LENGTH_LONG).show();
				} else {
					// Otherwise the file named in gfsImport is loaded from the grib path. It is
					// rejected when it cannot be parsed or has neither wind nor current data.
					final Grib downloadedGrib = ChartLibrary
							.loadGrib(ResourceManager.getInstance()
									.getGribPath() + gfsImport.getFileName());
					
					if(downloadedGrib == null
							|| (!downloadedGrib.isHasWind() && !downloadedGrib
									.isHasCurrent())) {
						
			            Toast.makeText(
			            		context,
								context.getString(
										R.string.grib_list__lbl__grib_download_parse_error), Toast.LENGTH_LONG).show();
				        	
					} else {
						
						downloadedGrib
								.setFilename(ResourceManager.getInstance()
										.getGribPath() + gfsImport.getFileName());
						downloadedGrib.setName(grib.getName());
						downloadedGrib.setUrl(grib.getName());
						downloadedGrib.setGfsImport(gfsImport);
						downloadedGrib.setGfs(true);

						// save to db - delete existing and add again
						final GribTable table = new GribTable();
						// Any row already stored under the grib's name is removed, together with
						// the current grib's file, before the new grib is inserted.
						Grib gribToDelete = table.getGribByName(grib.getName());
						if (gribToDelete != null) {
							
							//Delete file
							if(grib.getFilename() != null && !grib.getFilename().equals("")) {
								File file = new File(grib.getFilename());
								
								if(file.exists()) {
									file.delete();
								}
							}
							
							//Delete grib
							table.deleteGrib(gribToDelete);
						}

						// Bytes become decimal megabytes: 2500000 gives 2.5.
						downloadedGrib.setFileSize(gfsImport.getFileSize() / 1000.0 / 1000.0);
						table.insertGrib(downloadedGrib);

						// Later updates or deletes from this screen act on the newly stored grib.
						grib = downloadedGrib;
						updateViews();
						
			            Toast.makeText(
			            		 context,
								 context.getString(
										  R.string.grib_list__lbl__grib_download_success), Toast.LENGTH_LONG).show();
			        	
					}
				}
				
			}
			
			
			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				progressDialog.setIndeterminate(false);
				progressDialog.setMax(100);
				// Progress values are percentages from 0 to 100.
				progressDialog.setProgress(progress[0]);
			}
			
		};
		// RectF takes left, top, right, bottom, so the box is leftlon, toplat, rightlon,
		// bottomlat.
		downloadTask.setLatLonRectToUse(new RectF((float) grib.getGfsImport().getLeftlon(), (float) grib.getGfsImport().getToplat(),
				(float) grib.getGfsImport().getRightlon(), (float) grib.getGfsImport().getBottomlat()));
		downloadTask.execute();

		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloadTask.cancel(true);
			}
		});
	}
	
	
		/**
		 * Downloads one URL into the grib path. doInBackground returns null on success or the
		 * exception text on failure. Its fields are set there and read in onPostExecute, which
		 * AsyncTask runs on the UI thread after the background work.
		 */
		private class GribDownloadTask extends AsyncTask<String, Integer, String> {
			private boolean authRequired;
			private Context context;
			private String fileName;
			private String gribUrl;
			private String gribName;
			/**
			 * Total bytes read, kept for the size shown in megabytes.
			 */
			private long fileSize;

			public GribDownloadTask(Context context, boolean authRequired) {
				this.context = context;
				this.authRequired = authRequired;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				progressDialog.setIndeterminate(false);
				progressDialog.setMax(100);
				progressDialog.setProgress(progress[0]);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				// A non-null result is the exception text from doInBackground.
				if (result != null) {
					Toast.makeText(context, context.getString(R.string.grib_list__lbl__grib_download_error) + result, Toast.LENGTH_LONG)
							.show();
				} else {
					final Grib downloadedGrib = ChartLibrary
							.loadGrib(ResourceManager.getInstance()
									.getGribPath() + fileName);
					if (downloadedGrib == null
							|| (!downloadedGrib.isHasWind() && !downloadedGrib
									.isHasCurrent())) {
						Toast.makeText(context, R.string.grib_list__lbl__grib_download_parse_error, Toast.LENGTH_SHORT)
								.show();
					} else {
						downloadedGrib
								.setFilename(ResourceManager.getInstance()
										.getGribPath() + fileName);
						// The user's name for the grib stays; the URL may have changed.
						downloadedGrib.setName(grib.getName());
						downloadedGrib.setUrl(gribUrl);
						downloadedGrib.setAuth(authRequired);

						// save to db
						final GribTable table = new GribTable();

						downloadedGrib.setFileSize(fileSize / 1000.0 / 1000.0);
						// The row stored under the current name is updated in place, unlike the
						// GFS path, which deletes and inserts.
						table.updateGrib(downloadedGrib,grib.getName());

						grib = downloadedGrib;
						updateViews();
						Toast.makeText(context, R.string.grib_list__lbl__grib_download_success,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected String doInBackground(String... url) {
				InputStream input = null;
				OutputStream output = null;
				try {
					URL u = new URL(url[0]);
					URLConnection conn = u.openConnection();
					// With auth set, a Basic Authorization header carrying Base64-encoded
					// credentials is added before connecting.
					if (authRequired) {
						conn.setRequestProperty("Authorization", "Basic "
								+ Base64Util.encode("USERNAME:PASSWORD"
										.getBytes()));
					}

					conn.connect();
					// The length is -1 when the server does not send one; progress is then never
					// published.
					int contentLength = conn.getContentLength();
					// The local file name is the URL's hashCode as a decimal string, which may be
					// negative (e.g. "-12345"). The same URL always maps to the same file, and a
					// complete download again replaces that file.
					fileName = String.valueOf(url[0].hashCode());
					
					gribUrl = url[0].toString();
					// The URL's own name (the stored grib keeps the user's) is the last path
					// segment cut at its first dot, so
					// ".../wind.grb.bz2" gives "wind". With no "/", lastIndexOf is -1 and the
					// whole string is used.
					gribName = url[0].toString().substring(url[0].toString().lastIndexOf("/") + 1);
					int index = gribName.indexOf(".");
					// index > 0 keeps names that start with a dot: ".grb" stays ".grb" rather than
					// becoming empty.
					if(index > 0) {
						gribName = gribName.substring(0, index);
					}

					// download the file
					input = conn.getInputStream();
					// Written beside the stored file, which it replaces only when complete.
					File part = new File(ResourceManager.getInstance().getGribPath() + fileName + ".part");
					output = new FileOutputStream(part);

					byte data[] = new byte[4096];
					long total = 0;
					int count;
					// The file is read in 4096-byte chunks, with cancellation checked after each
					// read. A cancelled task returns null, and AsyncTask then skips onPostExecute.
					while ((count = input.read(data)) != -1) {
						// allow canceling with back button
						if (isCancelled()) {
							input.close();
							return null;
						}
						total += count;
						// publishing the progress....
						if (contentLength > 0) // only if total length is known
							publishProgress((int) (total * 100 / contentLength));
						output.write(data, 0, count);
					}
					fileSize = total;
					
					output.flush();
					output.close();
					// The rename happens after the stream is closed, so the stored name only ever
					// holds a finished download.
					part.renameTo(new File(ResourceManager.getInstance().getGribPath() + fileName));
				} catch (Exception e) {
					// Any failure, such as a malformed URL or an I/O error, becomes the result
					// string shown in the error toast.
					return e.toString();
				} finally {
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}
				}
				// Null signals success to onPostExecute.
				return null;
			}
		}
}
