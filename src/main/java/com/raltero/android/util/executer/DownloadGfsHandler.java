/*
 * Downloads GFS wind forecasts for the region shown on the map, one forecast hour per request, and
 * appends every hour to one grib file named from the hour count and the handler's creation time.
 * doInBackground builds each request URL from the current cycle, the forecast step and the region,
 * then calls downloadGfs. On failure it retries the same step, then steps back to an earlier cycle
 * while nothing has been downloaded yet. The result is a GfsImport holding the file name, the
 * summed byte count and the region. When retries run out, the file is deleted and the GfsImport
 * holds only an error text.
 */
package com.raltero.android.util.executer;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.GfsImport;
import com.raltero.android.util.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DownloadGfsHandler extends AsyncTask<String, Integer, GfsImport> {
    private Context context;
    private long fileSize;
    private String fullUrl;
    private String gribName;
    private String filePath;
    /**
     * Creation time in milliseconds; it names the output file, so all steps of one handler write
     * to the same file.
     */
    private long mDownloadTime;
    private RectF currentLatLonRect;
    /**
     * Number of forecast hours fetched so far; it is also the forecast hour requested next, so the
     * steps run f000, f001 and so on.
     */
    private int mDownloadHourSteps;
    private int mHoursToDownload;

    public DownloadGfsHandler(Context context, int hoursToDownload) {
        this.context = context;
        mDownloadHourSteps = 0;
        mHoursToDownload = hoursToDownload;
        mDownloadTime = (new Date()).getTime();
        fileSize = 0L;
    }

    /**
     * Returns true only when the whole response body was appended to the grib file. A cancel, a
     * non-OK status or any exception gives false, and on an exception the bytes written for this
     * step are cut off again.
     */
    private boolean downloadGfs(String url) {
        int count;
        OutputStream output = null;
        InputStream inputStream = null;
        long stepStart = 0;
        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.connect();

            int lengthOfFile = conn.getContentLength();

            // download the file
            inputStream = conn.getInputStream();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // Output stream
            output = new FileOutputStream(new File(ResourceManager.getInstance().getGribPath() + "Gfs_" + mHoursToDownload + "_" + mDownloadTime), true);
            // Size before this step, the point the file is truncated back to on an exception.
            stepStart = ((FileOutputStream) output).getChannel().size();
            byte[] data = new byte[4096];
            long total = 0;
            while ((count = inputStream.read(data)) != -1) {

                if (isCancelled()) {
                    inputStream.close();
                    return false;
                }
                total += count;
                ByteBuffer b = ByteBuffer.allocate(count);
                b.put(data, 0, count);
                output.write(b.array());
            }
            Log.i("DownloadGfsHandler", "Downloaded FileSize=" + total);
            // fileSize is the sum over successful steps; a cancelled step returns before this line
            // and is not counted.
            fileSize += total;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DownloadGfsHandler", "Exception while downloading=" + e.getMessage());
            // The step's partial bytes go, so a retry appends the whole step once.
            if (output != null) {
                try {
                    ((FileOutputStream) output).getChannel().truncate(stepStart);
                } catch (IOException t) {
                }
            }
            return false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Reads the map's visible rectangle once and caches it, so every step of one download uses the
     * same region; a rectangle set beforehand through setLatLonRectToUse is used instead.
     */
    private RectF getCurrentGfsLatLonRect() {

        if (currentLatLonRect != null) {
            return currentLatLonRect;
        }

        currentLatLonRect = RalteRoApplication.getInstance().getMainActivity().getVisibleRect();

        // A span under one degree is widened by half a degree on each side; for example, top 10.2
        // and bottom 10.0 become 10.7 and 9.5.
        if (Math.abs(currentLatLonRect.top - currentLatLonRect.bottom) < 1.0f) {
            currentLatLonRect.top += 0.5;
            currentLatLonRect.bottom -= 0.5;
        }

        if (Math.abs(currentLatLonRect.right - currentLatLonRect.left) < 1.0f) {
            currentLatLonRect.right += 0.5;
            currentLatLonRect.left -= 0.5;
        }
        return currentLatLonRect;
    }

    private String gfsWindUrl(int hour, long dateTime) {
        String url = "https://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_0p25.pl?";

        Date gfsDate = new Date(dateTime);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(gfsDate);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hours = c.get(Calendar.HOUR_OF_DAY);

        String windParam = "&lev_10_m_above_ground=on&var_UGRD=on&var_VGRD=on&subregion=&";
        RectF latLonRect = getCurrentGfsLatLonRect();

        String cycle = "";

        // The UTC hour of the reference time picks the latest six-hour cycle at or before it; for
        // example, 14:30 gives cycle 12.
        if (hours >= 0 && hours < 6) {
            cycle = "00";
        } else if (hours >= 6 && hours < 12) {
            cycle = "06";
        } else if (hours >= 12 && hours < 18) {
            cycle = "12";
        } else if (hours >= 18 && hours <= 24) {
            cycle = "18";
        }

        String url_file = "file=gfs.t" + cycle + "z.pgrb2.0p25.f" + String.format("%03d", hour);
        // Replacing the comma keeps a dot as the decimal separator when the default locale formats
        // numbers with a comma.
        String leftLon = "leftlon=" + String.format("%.2f", latLonRect.left).replace(",", ".") + "&";
        String rightLon = "rightlon=" + String.format("%.2f", latLonRect.right).replace(",", ".") + "&";
        String topLat = "toplat=" + String.format("%.2f", latLonRect.top).replace(",", ".") + "&";
        String bottomLat = "bottomlat=" + String.format("%.2f", latLonRect.bottom).replace(",", ".") + "&";

        // Calendar months start at 0, hence the plus one; the directory holds the date as eight
        // digits followed by the cycle.
        String dir = "dir=%2Fgfs." + String.format("%04d", year) + String.format("%02d", month + 1) + String.format("%02d", day) + "%2F" + cycle + "%2Fatmos";

        url = url + url_file + windParam + leftLon + rightLon + topLat + bottomLat + dir;
        return url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void setLatLonRectToUse(RectF latLonRectToUse) {
        currentLatLonRect = latLonRectToUse;
    }

    @Override
    protected GfsImport doInBackground(String... params) {

        // Reference time for the cycle; it moves back six hours each time a cycle is given up.
        long downloadTime = (new Date()).getTime();
        GfsImport gi = new GfsImport();
        int retryCounter = 0;
        int retryDays = 0;
        fileSize = 0L;

        for (int i = 0; i < mHoursToDownload; i++) {

            String gfsUrl = gfsWindUrl(mDownloadHourSteps, downloadTime);
            Log.i("DownloadGfsHandler", "Gfs url=" + gfsUrl);
            boolean ok = downloadGfs(gfsUrl);
            if (ok) {
                mDownloadHourSteps = mDownloadHourSteps + 1;
                double stepsDone = mDownloadHourSteps;
                double stepMax = mHoursToDownload;
                // Example: with 12 hours to download, the third successful step reports 3 / 12 *
                // 100 = 25 percent.
                int percent = (int) ((stepsDone / stepMax) * 100);
                publishProgress(percent);
                retryCounter = 0;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            } else if (!isCancelled()) {
                // A failed step is tried up to three more times. Decrementing i keeps the loop on
                // the same step, since the URL uses mDownloadHourSteps, not i.
                if (retryCounter < 3) {
                    retryCounter = retryCounter + 1;
                    i = i - 1;
                } else {
                    // step back to the previous forecast cycle only while nothing has been downloaded yet
                    if (retryDays < 3 && mDownloadHourSteps == 0) {
                        retryDays = retryDays + 1;
                        i = i - 1;
                        downloadTime = downloadTime - 21600000L; // 6 hours
                        retryCounter = 0;
                    } else {
                        File gribFile = new File(ResourceManager.getInstance().getGribPath() + "Gfs_" + mHoursToDownload + "_" + mDownloadTime);
                        gribFile.delete();
                        gi.setResult("Unable to download gfs file to many retries");
                        return gi;
                    }
                }
                Log.e("DownloadGfsHandler", "Error while downloading step " + mDownloadHourSteps);
            }
        }

        gi.setFileName("Gfs_" + mHoursToDownload + "_" + mDownloadTime);
        gi.setGribName("Gfs_" + mHoursToDownload + "_" + mDownloadTime);
        gi.setFileSize(fileSize);
        gi.setResult("");

        // The cached region, filled when the first URL was built or set through
        // setLatLonRectToUse.
        RectF latLonRect = currentLatLonRect;
        gi.setLeftlon(latLonRect.left);
        gi.setRightlon(latLonRect.right);
        gi.setToplat(latLonRect.top);
        gi.setBottomlat(latLonRect.bottom);
        gi.setHoursToDownload(mHoursToDownload);

        return gi;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(GfsImport gi) {

    }

}
