/*
 * Shows a non-cancelable dialog with a progress bar and a disabled button for a chart download.
 * Its ProgressNotifier pushes updates onto the main thread. onResult fills the bar and enables the
 * button, and a click on the button closes the dialog and opens ProductInstallationFragment. The
 * callbacks use views that are set in onCreate, so they depend on the dialog having been created
 * first.
 */
package com.raltero.android.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.fragment.ProductInstallationFragment;

/**
 * Dialog showing the world charts download progress
 * 
 */
public class DownloadDialog extends Dialog {

  private ProgressBar progressBar;
  private Button agreeButton;
  public ProgressNotifier notifier = new ProgressNotifier();

  public class ProgressNotifier implements IDownloadNotifier {
    private double lastProgress = 0.0;

    private ProgressNotifier() {}

    /**
     * Takes progress as a fraction, as ChartDownloader sends it. The bar is redrawn only on the
     * first call or after a rise of more than 5 points while below 100: from 10, a value of 15.5
     * redraws and 14 does not.
     */
    @Override
    public void onProgress( final String productId, final double progress) {

      final double percent = progress * 100;

      if (((lastProgress == 0.0) || ((percent - lastProgress) > 5)) && (percent < 100)) {

        RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            progressBar.setProgress((int) percent);
          }
        });
        lastProgress = percent;
      } else if (percent > 100) {
        lastProgress = 100.0;
      }
    }

    @Override
    public void onResult( final String productId, final InstallStatus status) {

      RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setProgress(100);

          agreeButton.setTextColor(RalteRoApplication.getInstance().getResources().getColor(R.color.setting_button));
          agreeButton.setEnabled(true);
        }
      });
    }
  };

  public DownloadDialog( final Context context) {
    super(context);
    setCancelable(false);
  }


  @Override
  protected void onCreate( final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.download_world_charts_dialog);

    initViews();
  }


  /**
   * Method to close the dialog
   */
  private void closeDialog() {
    dismiss();
  }


  private void initViews() {
    progressBar = (ProgressBar) findViewById(R.id.download_progress);
    agreeButton = (Button) findViewById(R.id.agree_btn);

    // Stays disabled and gray until onResult, so the user cannot leave before the download ends.
    agreeButton.setEnabled(false);

    agreeButton.setTextColor(RalteRoApplication.getInstance().getResources().getColor(R.color.gray_ligter));

    agreeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick( final View v) {
        closeDialog();
        RalteRoApplication.getInstance().openFragment(new ProductInstallationFragment());
      }
    });
  }
}
