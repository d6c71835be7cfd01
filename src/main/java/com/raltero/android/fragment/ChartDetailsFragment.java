/*
 * Shows one chart product's Buy, Install/Update, Delete and special-charts controls, and keeps
 * their labels, colors and enabled state in step with the product flags and the application's
 * download status. updateViews is the single place that recomputes all of this. It is called after
 * a product reload (onProductsLoaded), a finished purchase (onCompleted), downloader and installer
 * callbacks (onProgress, onResult), clicks and deletion. Those callbacks are reposted to the UI
 * thread with runOnUiThread. The destroyed flag is set by each teardown callback and cleared in
 * onCreateView, so late callbacks stop touching views. updateViews reads product's flags, so
 * product has to be set before onCreateView runs.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.util.ChartInstaller;
import com.raltero.android.util.IDownloadNotifier;
import com.raltero.android.util.InstallStatus;
import com.raltero.android.util.ResourceManager;
import com.raltero.android.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChartDetailsFragment extends Fragment implements IDownloadNotifier, View.OnClickListener, RalteRoApplication.AppListener {

    /**
     * Last value passed to onProgress. It is shown as-is as the percentage while the status is
     * INSTALLATION_IN_PROGRESS; download progress comes from the application instead.
     */
    private double progress;

    /**
     * True from a Buy click until onProductsLoaded or onCompleted, so Buy stays disabled as
     * "Purchase in progress..." in between.
     */
    private boolean purchasing;


    /**
     * Swaps in the freshly loaded product with the same id, so purchase and install flags reflect
     * the new list; if no id matches, the old object is kept.
     */
    @Override
    public void onProductsLoaded(Products products) {

        for (Product product1 : products.getProducts()) {
            if (product1.getProductId().equals(product.getProductId())) {
                product = product1;
                break;
            }
        }

        purchasing = false;
        updateViews();
    }

    /**
     * The purchase flow ended, so Buy goes back to the state that product.canMakePurchase() gives.
     */
    @Override
    public void onCompleted() {
        purchasing = false;
        updateViews();
    }

    /**
     * Set by onDestroyView, onDestroy and onDetach, and cleared by onCreateView; while true,
     * updateViews and onProgress return at once.
     */
    private boolean destroyed;

    TextView buyButton;

    TextView deleteButton;

    TextView installButton;

    TextView expireDateView;

    TextView specialChartsButton;

    /**
     * Overwritten by every addSpecialChart call, so the last call decides between red and the
     * normal button color.
     */
    private boolean highlightSpecial;

    Product product;
    /**
     * Created on the first addSpecialChart call. Null or empty keeps the special-charts button
     * hidden; its label is the first entry's special chart group.
     */
    private List<Product> specialCharts;

    /**
     * Called back by the confirm dialog opened from the delete click. For example, a downloaded
     * path ending in "ABCD1234.zip" gives the name "ABCD1234.zip", then "ABCD", then
     * <base>/charts/ABCD/.
     */
    private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The chart directory is named after the first four characters of the downloaded file
            String directory = new File(product.getDownloadedPath()).getName();
            directory = directory.substring(0, 4);
            File dirFile = new File(ResourceManager.getInstance().getBasePath()+"/charts/"+directory+"/");
            // Success and IOException both mark the product not downloaded and not installed and
            // store it, so Install is offered again even after a partial delete; failure only adds
            // a log line and a toast.
            try {
                deleteRecursively(dirFile);
                product.setDownloaded(false);
                product.setInstalled(false);
                RalteRoApplication.getInstance().updateProduct(product);
            }catch(IOException ex){
                Log.e("ChartDetailsFragment","Unable to delete chart directory");
                Toast.makeText(getActivity(),R.string.global__lbl__chart_delete_error,Toast.LENGTH_LONG).show();
                product.setDownloaded(false);
                product.setInstalled(false);
                RalteRoApplication.getInstance().updateProduct(product);
            }
            updateViews();
        }
    };


    /**
     * Steps run in order: Buy, special charts, Install/Delete from the flags, expire date, then
     * download status. Because the status step comes last, its text and state override the install
     * button set from the flags.
     */
    private void updateViews() {
        if (destroyed)
            return;
        if (product != null && product.canMakePurchase()) {

            if (purchasing) {
                buyButton.setEnabled(false);
                buyButton.setText("Purchase in progress...");
                buyButton.setTextColor(getResources().getColor(R.color.gray_ligter));
            } else {
                buyButton.setEnabled(true);
                buyButton.setText("Buy");
                buyButton.setTextColor(getResources().getColor(R.color.setting_button));
            }

        } else {
            // Not purchasable: Buy is disabled and gray, and reads "Purchased" only when the
            // product is already purchased.
            buyButton.setEnabled(false);
            buyButton.setTextColor(getResources().getColor(R.color.gray_ligter));

            if (product.isPurchased())
                buyButton.setText("Purchased");
            else
                buyButton.setText("Buy");
        }

        InstallStatus status = RalteRoApplication.getInstance().getDownloadStatus(product);

        if (specialCharts != null && specialCharts.size() > 0) {

            specialChartsButton.setVisibility(View.VISIBLE);
            specialChartsButton.setText(specialCharts.get(0).getSpecialChartGroup());
            if (highlightSpecial) {
                specialChartsButton.setTextColor(getResources().getColor(R.color.red));

            } else {
                specialChartsButton.setTextColor(getResources().getColor(R.color.setting_button));

            }
        }

        // Active and not installed gives Install with Delete off, since nothing is on disk. Active
        // and ready to update gives Update with Delete on. Otherwise Install is off, and Delete is
        // on only for an installed, unexpired chart.
        if (product.isActive() && !product.isInstalled()) {

            installButton.setText(R.string.product_chart_install);
            installButton.setEnabled(true);
            installButton.setTextColor(getResources().getColor(R.color.setting_button));
            deleteButton.setEnabled(false);
            deleteButton.setTextColor(getResources().getColor(R.color.gray_ligter));
        } else if (product.isActive() && product.isReadyToUpdate()) {
            installButton.setText("Update");
            installButton.setEnabled(true);
            installButton.setTextColor(getResources().getColor(R.color.setting_button));
            deleteButton.setEnabled(true);
            deleteButton.setTextColor(getResources().getColor(R.color.setting_button));
        } else {
            installButton.setText(product.isInstalled() ? R.string.product_chart_installed : R.string.product_chart_install);
            installButton.setEnabled(false);
            installButton.setTextColor(getResources().getColor(R.color.gray_ligter));
            if (!product.isExpired() && product.isInstalled()) {
                deleteButton.setEnabled(true);
                deleteButton.setTextColor(getResources().getColor(R.color.setting_button));
            } else {
                deleteButton.setEnabled(false);
                deleteButton.setTextColor(getResources().getColor(R.color.gray_ligter));
            }
        }

        // A value of 0 means no expiry, so the view keeps its layout text. Otherwise the value is
        // treated as epoch milliseconds and formatted as yyyy-MM-dd in the default time zone.
        if (product.getExpireDate() != 0) {
            String sDate = "Expire Date: " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(product.getExpireDate()));

            expireDateView.setText(sDate);

        }

        // Download progress from the application is a fraction scaled by 100, so 0.42 becomes 42.0
        // and shows as "42%". Installation uses the stored progress unchanged. A negative value
        // leaves the install button as the flags set it.
        if (status == InstallStatus.DOWNLOAD_IN_PROGRESS || status == InstallStatus.INSTALLATION_IN_PROGRESS) {
            double v = RalteRoApplication.getInstance().getDownloadProgress(product);
            if (status == InstallStatus.INSTALLATION_IN_PROGRESS) {
                v = progress;
            } else {
                v *= 100d;
            }
            if (v >= 0) {
                installButton.setTextColor(getResources().getColor(R.color.gray_ligter));
                installButton.setEnabled(false);
                if (status == InstallStatus.DOWNLOAD_IN_PROGRESS) {
                    String message = getResources().getString(R.string.product_chart_downloading);
                    message += String.format(": %.0f%%", v);
                    installButton.setText(message);
                } else if (status == InstallStatus.INSTALLATION_IN_PROGRESS) {
                    installButton.setText(String.format("Installing: %.0f%%", v));
                }
            }
        } else if (status == InstallStatus.FAILURE) {
            // A failed job resets the product flags, stores them and removes the downloader.
            // Clicking install then starts from scratch.
            installButton.setTextColor(getResources().getColor(R.color.setting_button));
            installButton.setEnabled(true);
            installButton.setText("Failed - Click to retry");
            product.setDownloaded(false);
            product.setInstalled(false);
            RalteRoApplication.getInstance().updateProduct(product);
            RalteRoApplication.getInstance().removeDownloader(product);
        }
    }


    /**
     * Asks the application to reset this product's downloader. It runs on every teardown callback
     * and after each onResult.
     */
    public void unsubscribeProduct() {
        RalteRoApplication.getInstance().resetDownloader(product);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts the download with this fragment as notifier and registers with the installer
            // too. The refresh right away lets the button pick up the new download status.
            case R.id.install_chart:

                RalteRoApplication.getInstance().startDownload(product, this);
                RalteRoApplication.getInstance().resumeDownload(product, this);
                ChartInstaller.getInstaller().setNotifier(this);
                updateViews();
                RalteRoApplication.getInstance().resumeDownload(product, this);
                break;
            // purchasing is set and the view refreshed before the purchase flow launches, so Buy
            // is disabled while it runs.
            case R.id.buy_chart:
                purchasing = true;
                updateViews();
                RalteRoApplication.getInstance().getMainActivity().launchPurchase(product);
                break;
            // Only opens the confirmation dialog; the actual removal happens in deleteListener.
            case R.id.delete_chart:
                UiUtils.showConfirmDialog(getActivity(),
                        R.string.product_chart_delete_chart,
                        R.string.product_chart_confirm_delete,
                        deleteListener
                );

                break;
            // Opens a list of the collected special charts through the application's fragment
            // navigation.
            case R.id.special_charts:
                ProductListFragment productListFragment = new ProductListFragment();
                productListFragment.setProducts(specialCharts, true);
                RalteRoApplication.getInstance().showFragment(productListFragment);
        }
    }

    /**
     * destroyed is cleared first so callbacks after this point refresh the new views. Reattaching
     * with resumeDownload and to the installer lets a download started earlier keep reporting
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        destroyed = false;
        View view = inflater.inflate(R.layout.chart_details, container, false);

        expireDateView = (TextView) view.findViewById(R.id.chart_expire_date);
        buyButton  = (TextView) view.findViewById(R.id.buy_chart);
        buyButton.setOnClickListener(this);

        deleteButton = (TextView) view.findViewById(R.id.delete_chart);
        deleteButton.setOnClickListener(this);

        destroyed = false;
        specialChartsButton = (TextView) view.findViewById(R.id.special_charts);
        specialChartsButton.setOnClickListener(this);

        // Hidden when there are no special charts; updateViews only ever makes the button visible,
        // it never hides it.
        if (specialCharts == null || specialCharts.size() < 1) {
            specialChartsButton.setVisibility(View.GONE);
        }

        installButton = (TextView) view.findViewById(R.id.install_chart);
        installButton.setOnClickListener(this);
        RalteRoApplication.getInstance().resumeDownload(product, this);

        ChartInstaller.getInstaller().setNotifier(this);

        RalteRoApplication.getInstance().listener = this;

        // The price is appended to the label text from the layout; a null price appends nothing.
        if (product != null) {
            ((TextView) view.findViewById(R.id.map_name)).setText(product.getDisplayName());
            ((TextView) view.findViewById(R.id.chart_price)).append(product.getPrice() == null ? "" : product.getPrice());
        }

        // Any nonzero light state switches the screen and its buttons to black backgrounds.
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            view.setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.item_container).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.layout_group_light).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.buy_chart).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.install_chart).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.delete_chart).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.special_charts).setBackgroundColor(Color.BLACK);

        }
        updateViews();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        unsubscribeProduct();
        RalteRoApplication.getInstance().listener = null;
    }

    /**
     * Clearing the application listener and the installer notifier stops callbacks from reaching
     * views that are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        unsubscribeProduct();
        RalteRoApplication.getInstance().listener = null;
        // The installer lets go of this screen (onCreateView sets it again).
        if (ChartInstaller.getInstaller().getNotifier() == this) {
            ChartInstaller.getInstaller().setNotifier(null);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        destroyed = true;
        unsubscribeProduct();
    }

    /**
     * May arrive off the UI thread. The value is stored and the refresh runs on the UI thread. It
     * is dropped when destroyed is set or no activity is attached, and the string argument is not
     * used.
     */
    @Override
    public void onProgress(String s, final double v) {
        if (destroyed)
            return;
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = v;
                    updateViews();
                }
            });
        }
    }

    /**
     * The passed status is only logged; updateViews rereads the status from the application, and
     * the downloader is then reset.
     */
    @Override
    public void onResult(String s, InstallStatus v) {
        Activity activity = getActivity();
        Log.i("ChartDetailsFragment", "onResult" + v);
        if (destroyed)
            return;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                    unsubscribeProduct();
                }
            });
        }
    }

    /**
     * Appends to the list, so repeated calls collect several charts; the button label uses only
     * the first one.
     */
    public void addSpecialChart(Product product, Boolean highlight) {
        this.highlightSpecial = highlight;
        if (specialCharts == null) {
            specialCharts = new ArrayList<Product>();
        }

        specialCharts.add(product);
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. list() returns null for a plain file, which is then deleted directly.
     * The first failure throws and leaves the remaining files in place.
     */
    void deleteRecursively(File file) throws IOException{

        String[] children = file.list();
        if(children != null) {
            for (String childName : children) {
                File child = new File(file.getAbsolutePath()+"/"+childName);
                deleteRecursively(child);
            }
        }

        if (!file.delete())
            throw new IOException("Unable to delete "+file.getAbsolutePath());

    }
}
