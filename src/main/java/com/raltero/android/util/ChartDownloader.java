/*
 * Downloads one product's chart file into a temp folder on its own thread, then hands a finished
 * download to ChartInstaller. startDownload stores the product and starts the thread, so
 * setNotifier must be called first if progress and result callbacks are wanted, and an instance
 * can run only once. run sets status, reports progress as a fraction of the content length and
 * records the product's downloaded flag and path. On failure the downloader is removed through
 * removeDownloader.
 */
package com.raltero.android.util;

import android.widget.Toast;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class to download and store charts data
 * 
 */
public class ChartDownloader extends Thread {

  private Product product;
  private IDownloadNotifier notifier;
  private InstallStatus status;
  private double progress;


  public void startDownload( final Product product) {
    this.product = product;
    start();
  }


  public double getProgress() {
    return progress;
  }


  @Override
  public void run() {

    status = InstallStatus.DOWNLOAD_IN_PROGRESS;

    InputStream inputStream = null;
    FileOutputStream output = null;

    try {
      final String tempPath = ResourceManager.getInstance().getBasePath() + "/charts/temp/";
      // This is the space left after keeping 200 MiB free. With 500 MiB free, a download may be at
      // most 300 MiB; below 200 MiB free the value is negative, so any known size is refused.
      final long memory = RalteRoApplication.getInstance().getFilesDir().getFreeSpace() - (200 * 1024 * 1024);
      final String str = product.getUrl();
      // The leading slash of the last segment is kept, so a URL ending in /chart.zip gives
      // /chart.zip. A URL without any slash throws here and ends as FAILURE.
      final String fileName = str.substring(str.lastIndexOf('/'));

      File targetFile = new File(tempPath + fileName);

      if (targetFile.exists()) {
        targetFile.delete();
      }
      targetFile.createNewFile();

      final URL url = new URL(str);
      final URLConnection connection = url.openConnection();

      inputStream = connection.getInputStream();

      // getContentLength gives -1 when the size is unknown. The size check then passes, but the
      // fractions below come out negative, so no progress is reported.
      final double totalSize = connection.getContentLength();

      if (totalSize > memory) {
        RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(RalteRoApplication.getInstance(),
                RalteRoApplication.getInstance().getString(R.string.settings__lbl__chart_toast_message), Toast.LENGTH_SHORT).show();
          }
        });
        status = InstallStatus.FAILURE;
        product.setDownloaded(false);
      } else {
        output = new FileOutputStream(targetFile);

        int len1 = 0;
        double downloaded = 0.0;
        double downloadPercent = 0.0;
        byte data[] = new byte[10 * 1024];

        while ((len1 = inputStream.read(data)) != -1) {
          output.write(data, 0, len1);
          downloaded += len1;

          if (null != notifier) {

            downloadPercent = downloaded / totalSize;

            // Progress is a fraction from 0 to 1 and is reported only after it grows by more than
            // one percentage point. With 1,000,000 bytes, a move from 0.19 to 0.2048 is sent.
            if ((((downloadPercent - progress) * 100) > 1.0) || (downloadPercent >= 100)) {
              progress = downloadPercent;
              if (notifier != null) {
                notifier.onProgress(product.getProductId(), progress);
              }
            }
          }
        }

        product.setDownloaded(true);
        product.setDownloadedPath(tempPath + fileName);
        status = InstallStatus.SUCCESS;
      }
    } catch (final Exception e) {
      status = InstallStatus.FAILURE;
      product.setDownloaded(false);
    } finally {
      if (null != inputStream) {
        try {
          inputStream.close();
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
      if (null != output) {
        try {
          output.flush();
          output.close();
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
    }

    // The product is saved whatever the outcome, before the notifier hears the result.
    RalteRoApplication.getInstance().updateProduct(product);

    if (null != notifier) {
      notifier.onResult(product.getProductId(), status);
    }

    // On success the same notifier is passed to the shared installer, which takes over the
    // product. Only failures drop the downloader here.
    if (status == InstallStatus.SUCCESS) {

      final ChartInstaller installer = ChartInstaller.getInstaller();

      installer.setNotifier(notifier);
      installer.enqueueProduct(product);
    } else {
      RalteRoApplication.getInstance().removeDownloader(product);
    }
  }


  public void setNotifier( final IDownloadNotifier notifier) {
    this.notifier = notifier;
  }


  public InstallStatus getStatus() {
    return status;
  }

}
