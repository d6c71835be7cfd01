/*
 * Verifies an in-app purchase with the server on a worker thread and updates the app's products on
 * the UI thread. doInBackground packs the five params and the app version into a VerifyPurchase,
 * POSTs it as JSON and stores the returned Products on the application object. onPostExecute
 * reports the status and then notifies the application's listener, if one is set.
 */
package com.raltero.android.util.executer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Products;
import com.raltero.android.model.VerifyPurchase;
import com.raltero.android.util.DialogHelper;
import com.raltero.android.util.HttpHelper;
import com.raltero.android.util.UiUtils;

public class VerifyPurchaseTask extends AsyncTask<String, Void, Products> {
    protected Dialog mDialog;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private boolean mDisplayProgressDialog;

    public VerifyPurchaseTask(Context context, Dialog dialog, boolean displayProgressDialog) {
        mContext = context;
        mDialog = dialog;
        mDisplayProgressDialog = displayProgressDialog;
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        if (mDisplayProgressDialog) {
            mProgressDialog = ProgressDialog.show(mContext, null, "Verifying purchase..");
        }
    }

    @Override
    protected Products doInBackground(String... params) {
        Products products = null;

        try {
            // Params arrive in the order user id, product id, order id, purchase token, signature.
            // The constructor takes them in a different order: order id before product id, and
            // signature before token.
            String userId = params[0];
            String productId = params[1];
            String orderId = params[2];
            String purchaseToken = params[3];
            String signature = params[4];

            VerifyPurchase verifyPurchase = new VerifyPurchase(userId, orderId, productId, signature, purchaseToken,
                    UiUtils.getAppVersionName());

            HttpHelper helper = new HttpHelper(mContext.getString(R.string.date_format));
            String json = helper.toJson(verifyPurchase, VerifyPurchase.class);

            products = helper.request(UiUtils.getVerifyPurchaseBaseUrl(),
                    json,
                    "POST",
                    Products.class);

            RalteRoApplication.getInstance().setProducts(products);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return products;
    }

    @Override
    protected void onPostExecute(Products products) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Status 0 closes the dialogs as a successful sign-in does. Statuses 1 and 2 only show a
        // toast, and the login view is never reopened here.
        if (products != null) {
            switch (products.getStatus()) {
                case 0:
                    dismissDialog();
                    DialogHelper.getInstance(RalteRoApplication.getInstance().getMainActivity()).hideLogin();
                    break;

                case 1:
                    Toast.makeText(mContext, R.string.verify_purchase__error__signature, Toast.LENGTH_LONG).show();
                    break;

                case 2:
                    Toast.makeText(mContext, R.string.verify_purchase__error__purchase_failed, Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }

        // The listener is called even when products is null, so a failed request still reaches it
        // and it has to handle null.
        if(RalteRoApplication.getInstance().listener != null) {
            RalteRoApplication.getInstance().listener.onProductsLoaded(products);
        }
    }
}
