/*
 * Lists the stored grib layers and lets the user add more, either from a typed URL or from a GFS
 * download covering 24, 48 or 96 hours. The add button opens a popup menu. The URL choice goes
 * through a dialog that checks the scheme before starting GribDownloadTask, while the GFS choices
 * start a DownloadGfsHandler. Both paths share the progressDialog field, which is built fresh for
 * each download, shown in onPreExecute, moved by progress callbacks and dismissed in
 * onPostExecute; cancelling the dialog cancels the task. On success each path parses the saved
 * file, keeps it only if it holds wind or current data, replaces any stored grib of the same name
 * and reloads the list.
 */
package com.raltero.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.raltero.android.ChartLibrary;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.GribListAdapter;
import com.raltero.android.data.storage.GribTable;
import com.raltero.android.model.ActionSelector;
import com.raltero.android.model.GfsImport;
import com.raltero.android.model.Grib;
import com.raltero.android.util.Base64Util;
import com.raltero.android.util.ResourceManager;
import com.raltero.android.util.executer.DownloadGfsHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Shows the list of grib layers and gives options to download layers.
 */
public class GribListFragment extends ListFragment implements View.OnClickListener {

	/**
	 * Created in onViewCreated and reloaded by both download paths after a grib is inserted, so
	 * the list shows the new row.
	 */
	GribListAdapter layerAdapter;
    /**
     * Holds the dialog of the most recent download; each start replaces it, and the callbacks of
     * whichever task is running read this field.
     */
    ProgressDialog progressDialog;

    /**
     * Only the add button is handled here; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_button) {
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returning true consumes the menu click, while unknown ids return false and
                    // leave the click unhandled.
                    switch (item.getItemId()) {
                        case R.id.grib_url:
                            showUrlDialog();
                            return true;
                        case R.id.grib_gfs_24:
                            startGfsDownload(24);
                            return true;
                        case R.id.grib_gfs_48:
                            startGfsDownload(48);
                            return true;
                        case R.id.grib_gfs_96:
                            startGfsDownload(96);
                            return true;
                        default:
                            return false;
                    }
                }
            });
            popup.inflate(R.menu.grib_download_chooser);
            popup.show();
        }
    }
    
    /**
     * Builds a dialog with a single URI-typed text field, and its positive button starts a
     * download of the entered address.
     */
    private void showUrlDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.grib_list__lbl__grib_download_title);
        final EditText editText;
        editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setTextIsSelectable(true);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
        alert.setView(editText);
        editText.bringToFront();
        alert.setPositiveButton(R.string.grib_list__lbl__grib_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = editText.getText().toString();
                if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("ftp://")) {
                    // Downloads started from this dialog never send credentials, because useAuth
                    // is always false here.
                    startUrlDownload(value, false);
                } else {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Url needs to start with http or https", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        alert.setNegativeButton(R.string.global__lbl__close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = alert.create();
        // Requests a visible soft keyboard so typing can begin at once; the dialog window exists
        // only after create(), so this comes between create and show.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * When the light state setting is non-zero, the layout is inflated through an inflater cloned
     * with the Holo theme and given a black background; otherwise the default inflater is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            view = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo)).inflate(R.layout.activity_list, container, false);
            view.setBackgroundColor(Color.BLACK);
        } else {
            view = inflater.inflate(R.layout.activity_list, container, false);
        }

        TextView header = (TextView) view.findViewById(R.id.header_lbl);
        header.setText(R.string.grib_list__lbl__grib);
        header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_tools, 0, 0, 0);

        View btnAdd = view.findViewById(R.id.add_button);
        btnAdd.setOnClickListener(this);

        return view;
    }

    /**
     * Repeats the dark styling on the list view, which exists only once the view is created. The
     * adapter's selection mode comes from the "selected_object" ActionSelector: a wind chooser
     * gets single selection, a current chooser gets multiple selection, and other selectors or
     * missing arguments keep the adapter's default.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            getView().setBackgroundColor(getResources().getColor(android.R.color.black));
            getActivity().setTheme(android.R.style.Theme_Holo);
            getListView().setBackgroundColor(getResources().getColor(android.R.color.black));
        }

        layerAdapter = new GribListAdapter(getActivity());

        Bundle arguments = getArguments();
        if (arguments != null) {
            ActionSelector selector = arguments.getParcelable("selected_object");
            if (selector != null) {
                switch (selector.getSelector()) {
                    case GRIB_WIND_CHOOSER:
                        layerAdapter.setSingleSelectMode(true);
                        break;
                    case GRIB_CURRENT_CHOOSER:
                        layerAdapter.setMultiSelectMode(true);
                        break;
                }
            }
        }

        setListAdapter(layerAdapter);
    }

    /**
     * The hours value from the menu (24, 48 or 96) is handed to DownloadGfsHandler, whose
     * callbacks are overridden here to drive the dialog and store the result.
     */
    private void startGfsDownload(int hours) {
        progressDialog = new ProgressDialog(getActivity());
        // The bar stays indeterminate until the first progress update, which switches it to a
        // 0–100 scale.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);

        final DownloadGfsHandler task = new DownloadGfsHandler(getView().getContext(), hours) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog.show();
            }

            @Override
            protected void onPostExecute(GfsImport result) {
                Log.i("GribListFragment", "Result from gfs download=" + result);

                progressDialog.dismiss();

                // A non-empty getResult() text counts as an error and is appended to the error
                // toast. Otherwise the file named by getFileName() is loaded from the grib
                // directory.
                if(result != null && result.getResult() != null && !result.getResult().equals("") ) {
                    Toast.makeText(getView().getContext(), getResources().getString(R.string.grib_list__lbl__grib_download_error) + result.getResult(), Toast.LENGTH_LONG).show();
                } else {
                    Grib grib = ChartLibrary.loadGrib(ResourceManager.getInstance().getGribPath() + result.getFileName());

                    // Files without wind or current data get the parse-error toast and are not
                    // stored.
                    if (grib != null && (grib.isHasWind() || grib.isHasCurrent())) {
                        grib.setFilename(ResourceManager.getInstance().getGribPath() + result.getFileName());

                        String gribName = result.getGribName();
                        grib.setName(gribName);
                        // The GFS name also serves as the stored URL, and the import object is
                        // kept on the grib.
                        grib.setUrl(gribName);
                        grib.setGfsImport(result);
                        grib.setGfs(true);

                        GribTable dbtable = new GribTable();

                        // Remove the grib with same name, ignoring url
                        Grib existingGrib = dbtable.getGribByName(gribName);
                        if (existingGrib != null) {
                            dbtable.deleteGrib(existingGrib);
                        }

                        // Converts bytes to megabytes with decimal factors, for example 2,500,000
                        // bytes becomes 2.5.
                        grib.setFileSize(result.getFileSize() / 1000d / 1000d);
                        dbtable.insertGrib(grib);

                        layerAdapter.reloadGribs();
                        Toast.makeText(getView().getContext(), getResources().getString(R.string.grib_list__lbl__grib_download_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getView().getContext(), getResources().getString(R.string.grib_list__lbl__grib_download_parse_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);

                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(progress[0]);
            }
        };

        // The cancel listener is attached before execute, and cancel(true) also interrupts the
        // background thread.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });

        task.execute();
    }

    /**
     * Opens the same kind of progress dialog as the GFS path, then runs GribDownloadTask for the
     * given address; cancelling the dialog cancels the task.
     */
    private void startUrlDownload(String url, boolean useAuth) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);

        final GribDownloadTask task = new GribDownloadTask(getActivity(), useAuth);
        task.execute(url);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }

	/**
	 * Downloads one URL into the grib directory. doInBackground returns null on success or the
	 * exception text on failure, and onPostExecute registers the file using the fileName, url,
	 * gribName and downloadedBytes fields set during the download.
	 */
	private class GribDownloadTask extends AsyncTask<String, Integer, String> {
        private String fileName, url, gribName;
        /**
         * Assigned only after the read loop finishes, so it stays 0 for a cancelled or failed
         * download.
         */
        private long downloadedBytes;
        private Context context;
        private boolean useAuth;
        
        public GribDownloadTask(Context context, boolean useAuth) {
            this.context = context;
            this.useAuth = useAuth;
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
            // A non-null result is an error message from doInBackground and is shown after the
            // error text.
            if (result != null) {
                Toast.makeText(context, context.getString(R.string.grib_list__lbl__grib_download_error) + result, Toast.LENGTH_LONG).show();
            } else {
                Grib grib = ChartLibrary.loadGrib(ResourceManager.getInstance().getGribPath() + fileName);
                if (grib != null && (grib.isHasWind() || grib.isHasCurrent())) {
                    grib.setFilename(ResourceManager.getInstance().getGribPath() + fileName);
                    grib.setName(gribName);
                    // The full address is stored as the URL, while the name is the shortened form
                    // taken from its last path segment.
                    grib.setUrl(url);
                    
                    GribTable dbtable = new GribTable();
                    
                    //Remove the grib with same name, ignoring url
                    Grib existingGrib = dbtable.getGribByName(gribName);
                    if (existingGrib != null) {
                        dbtable.deleteGrib(existingGrib);
                    }
                    
                    grib.setFileSize(downloadedBytes / 1000d / 1000d);
                    // Records whether credentials were used, along with the size in decimal
                    // megabytes.
                    grib.setAuth(useAuth);
                    dbtable.insertGrib(grib);
                    
                    layerAdapter.reloadGribs();
                    Toast.makeText(context, R.string.grib_list__lbl__grib_download_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.grib_list__lbl__grib_download_parse_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
        
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                // Request properties must be set before connect(), since URLConnection rejects
                // them once connected.
                if (useAuth) {
                    connection.setRequestProperty("Authorization", "Basic " + Base64Util.encode("username:password".getBytes()));
                }

                connection.connect();
                // getContentLength returns -1 when the server sends no length; then no progress is
                // published and the dialog stays indeterminate.
                long fileLength = connection.getContentLength();

                // The local file name is the decimal hashCode of the address, which may start with
                // a minus sign; the same address always maps to the same file, so a repeated
                // download overwrites it.
                fileName = String.valueOf(sUrl[0].hashCode());
                this.url = sUrl[0].toString();
                // Takes the text after the last slash and cuts it at its first dot, unless that
                // dot is at index 0. For example, ".../north.sea.grb" yields "north.sea.grb" and
                // then "north", while ".grb" stays ".grb".
                gribName = sUrl[0].toString().substring(sUrl[0].toString().lastIndexOf("/") + 1);
                int extensionStart = gribName.indexOf(".");
                if (extensionStart > 0) {
                	gribName = gribName.substring(0, extensionStart);
                }

                input = connection.getInputStream();
                output = new FileOutputStream(ResourceManager.getInstance().getGribPath() + fileName);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per 4096-byte read; returning null here means
                    // onCancelled runs instead of onPostExecute, so nothing is stored.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0) {
                        // Progress is computed in long arithmetic before the int cast, for example
                        // 8192 of 16384 bytes gives 50.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }

                downloadedBytes = total;
            } catch (Exception e) {
                // Any failure, including a malformed URL or a write error, becomes the returned
                // text shown in the error toast.
                return e.toString();
            } finally {
                // Closes the file before the network stream; errors while closing are ignored, so
                // they never replace the returned result.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }
}
