/*
 * Imports a polar file from a uri. The file is copied to a cache temp file, validated through
 * ChartLibrary.loadPolar, then copied again from the uri into the polar folder. A Polar record is
 * then stored with both performance factors at 1.0, replacing any record of the same name. Each
 * failure returns false before the database is touched. Unlike the GRIB handler, copy failures
 * surface as FileNotFoundException, so they land in importPolar's catch blocks.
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
import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.model.Polar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PolarImportHandler extends ImportHandler {

  public PolarImportHandler(final Context context) {
    super(context);
  }


  /**
   * Same lookup as for GRIB files, but the extension is kept: a display name of MyBoat.txt yields
   * MyBoat.txt, and an unknown scheme yields an empty name.
   */
  private String getFileBaseName(final Uri uri) {
    String result = "";
    if (uri.getScheme().equals("file")) {
      result = uri.getLastPathSegment();
    } else if (uri.getScheme().equals("content")) {
      final Cursor cursor =
          context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
      try {
        if (cursor != null && cursor.getCount() != 0) {
          cursor.moveToFirst();
          final int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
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

    return new File(result).getName();
  }


  public boolean importPolar(final Uri uri) {

    // create a tempory file
    File downloadedFile = null;

    try {
      final InputStream fileStream = context.getContentResolver().openInputStream(uri);

      File tempFile = createTempFile(context, uri);

      downloadedFile = copyStreamToFile(fileStream, tempFile);
    } catch (final FileNotFoundException e) {
      Log.e("ImportPolarHandler", "Unable to retreive file from uri provided");
      return false;
    }

    // Zero from the check means the file loaded; any other value rejects it.
    final int loadResult = checkPolar(downloadedFile, 1.0 , 1.0);

    if (loadResult != 0) {
      downloadedFile.delete();
      return false;
    }
    downloadedFile.delete();
    final String polarName = getFileBaseName(uri);

    File polarFile = new File(ResourceManager.getInstance().getPolarPath() + polarName);

    try {
      final InputStream fileStream = context.getContentResolver().openInputStream(uri);
      polarFile = copyStreamToFile(fileStream, polarFile);
    } catch (final FileNotFoundException e) {
      Log.e("ImportPolarHandler", "Unable to retreive file from uri provided");
      return false;
    }

    final Polar polar = new Polar();
    // Every .txt is removed from the stored name, so MyBoat.txt becomes MyBoat while the file
    // itself keeps its full name. This name is the key used to find and replace an older record.
    polar.setName(polarFile.getName().replace(".txt", ""));
    polar.setFilename(polarFile.getAbsolutePath());
    polar.setPerformanceDownwind(1.0);
    polar.setPerformanceUpwind(1.0);

    final PolarTable polarTable = new PolarTable();
    final Polar savedPolar = polarTable.getPolarByName(polar.getName());
    if (null != savedPolar) {
      polarTable.deletePolar(savedPolar);
    }

    polarTable.insertPolar(polar);




    Toast.makeText(context, R.string.polar_list__lbl__polar_download_success, Toast.LENGTH_SHORT).show();
    Log.i("ImportPolarHandler", "Successfully imported polar data at" + polarFile.getAbsolutePath());

    return true;
  }


  /**
   * Returns null on failure. copyStreamToFile then fails on the null target and throws, so
   * importPolar still returns false.
   */
  public File createTempFile(final Context context, final Uri uri) {
    File importFile = null;
    try {
      importFile = File.createTempFile("import", null, context.getCacheDir());
    } catch (final IOException e) {
      importFile = null;
    }
    return importFile;
  }


  /**
   * The two performance values are not used; the result is loadPolar's code for the file path.
   */
  int checkPolar(final File downloadedFile, final double performanceUpwind, final double performanceDownwind) {
    return ChartLibrary.loadPolar(downloadedFile.getAbsolutePath());
  }


  /**
   * A null target or stream raises NullPointerException, which is caught like an IOException, so
   * every failure ends in a FileNotFoundException rather than a null return. The file is made
   * writable for everyone, and a read of 0 or -1 ends the copy.
   */
  private File copyStreamToFile( final InputStream inputStream, final File fileToWriteTo) throws FileNotFoundException {
    try {
      fileToWriteTo.setWritable(true, false);
      final OutputStream out = new FileOutputStream(fileToWriteTo);

      int read = 0;
      final byte[] bytes = new byte[1024];

      while ((read = inputStream.read(bytes)) > 0) {
        out.write(bytes, 0, read);
      }
      out.close();
      inputStream.close();
      return fileToWriteTo;
    } catch (final IOException e) {
      Log.e("ImportPolarHandler", "createFileFromInputStream  Unable to retreive file from uri provided");
    } catch (final NullPointerException e) {
      Log.e("ImportPolarHandler", "createFileFromInputStream  Unable to retreive file from uri provided");
    }
    throw new FileNotFoundException();
  }
}
