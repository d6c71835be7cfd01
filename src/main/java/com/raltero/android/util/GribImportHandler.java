/*
 * Imports a GRIB weather file from a uri. The file is copied to a cache temp file, checked with
 * ChartLibrary.loadGrib, then copied again from the uri into the GRIB folder and recorded in
 * GribTable, replacing any entry of the same name. The uri is opened twice because the check copy
 * uses up the first stream. Any failing step returns false and leaves the database untouched.
 */
package com.raltero.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.raltero.android.ChartLibrary;
import com.raltero.android.R;
import com.raltero.android.data.storage.GribTable;
import com.raltero.android.model.Grib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GribImportHandler extends ImportHandler {


  public GribImportHandler(Context context) {
    super(context);
  }

  /**
   * The file scheme uses the last path segment, the content scheme the provider's display name,
   * and any other scheme an empty name; a uri without a scheme throws. Directories are stripped
   * and the name is cut at its first dot, so wind.grb2.bz2 gives wind. A name like .grb keeps its
   * leading dot, because the cut must be past index 0.
   */
  private String getFileBaseName(Uri uri) {
    String result = "";
    if (uri.getScheme().equals("file")) {
      result = uri.getLastPathSegment();
    } else if (uri.getScheme().equals("content")) {
      Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
      try {
        if (cursor != null && cursor.getCount() != 0) {
          cursor.moveToFirst();
          int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          if (columnIndex >= 0) {
            result = cursor.getString(columnIndex);
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    result = new File(result).getName();
    int cut = result.indexOf(".");
    if (cut > 0) {
      result = result.substring(0, cut);
    }
    return result;
  }

  public boolean importGrib(Uri uri) {

    // create a tempory file
    File downloadedFile;

    try {
      InputStream fileStream = context.getContentResolver().openInputStream(uri);
      File tempFile = createTempFile(context, uri);
      downloadedFile = copyStreamToFile(fileStream, tempFile);
    } catch (FileNotFoundException e) {
      Log.e("ImportGribHandler", "Unable to retreive file from uri provided");
      return false;
    }

    if (downloadedFile == null) {
      return false;
    }

    Grib grib = ChartLibrary.loadGrib(downloadedFile.getAbsolutePath());

    // The file must load and carry current or wind data. Otherwise the temp copy is deleted and
    // nothing is stored.
    if (grib == null || !(grib.isHasCurrent() || grib.isHasWind())) {
      downloadedFile.delete();
      return false;
    }
    downloadedFile.delete();


    String gribName = getFileBaseName(uri);


    File gribFile = new File(ResourceManager.getInstance().getGribPath() + gribName);

    try {
      InputStream fileStream = context.getContentResolver().openInputStream(uri);
      if (copyStreamToFile(fileStream, gribFile) == null) {
        return false;
      }
    } catch (FileNotFoundException e) {
      Log.e("ImportGribHandler", "Unable to retreive file from uri provided");
      return false;
    }

    GribTable gribTable = new GribTable();

    grib.setFilename(ResourceManager.getInstance().getGribPath() + gribName);
    grib.setName(gribName);
    grib.setUrl(null);
    Grib gribFromDb = gribTable.getGribByName(gribName);
    if (gribFromDb != null) {
      gribTable.deleteGrib(gribFromDb);
    }
    // Size is kept in decimal megabytes: 2,500,000 bytes gives 2.5.
    grib.setFileSize((double) gribFile.length() / 1000 / 1000);
    gribTable.insertGrib(grib);

    Toast.makeText(context, R.string.grib_list__lbl__grib_download_success, Toast.LENGTH_SHORT).show();
    Log.i("ImportGribHandler", "Successfully imported grib data at" + gribFile.getAbsolutePath());

    return true;
  }

  /**
   * Returns null instead of throwing when the cache file cannot be made. copyStreamToFile turns
   * that into a null result.
   */
  public File createTempFile(Context context, Uri uri) {
    File importFile = null;
    try {
      importFile = File.createTempFile("import", null, context.getCacheDir());
    } catch (Exception e) {
      importFile = null;
    }
    return importFile;
  }

  /**
   * Returns the file on success, and null for a null target or an IOException. The file is made
   * writable for everyone before writing, and a read of 0 or -1 ends the copy.
   */
  private File copyStreamToFile(InputStream inputStream, File fileToWriteTo) {
    if (fileToWriteTo == null) {
      return null;
    }
    // append = false
    try {
      fileToWriteTo.setWritable(true, false);
      OutputStream out = new FileOutputStream(fileToWriteTo);

      int read = 0;
      byte[] bytes = new byte[1024];

      while ((read = inputStream.read(bytes)) > 0) {
        out.write(bytes, 0, read);
      }
      out.close();
      inputStream.close();
      return fileToWriteTo;

    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

}
