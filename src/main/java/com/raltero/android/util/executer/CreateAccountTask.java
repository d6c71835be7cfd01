/*
 * Creates a user account through a web request on a background thread and, on success, signs the
 * new user in on the main activity. An optional progress dialog is shown in onPreExecute and
 * hidden in onPostExecute. The dialog passed in is dismissed only when the account is created;
 * otherwise the service's error message is shown as a toast.
 */
package com.raltero.android.util.executer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.CreateAccount;
import com.raltero.android.model.Products;
import com.raltero.android.model.RegisterResult;
import com.raltero.android.util.HttpHelper;
import com.raltero.android.util.UiUtils;

public class CreateAccountTask extends AsyncTask<String, Void, RegisterResult> {

    private Context mContext;
    private ProgressDialog mProgressDialog;
    protected Dialog mDialog;
    private boolean mDisplayProgressDialog;

    /**
     * Email from the request, kept so that onPostExecute, which receives only the result, can
     * store it as the username.
     */
    private String email;


    public CreateAccountTask(Context context, Dialog dialog, boolean displayProgressDialog) {
        this.mContext = context;
        this.mDialog = dialog;
        this.mDisplayProgressDialog = displayProgressDialog;
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }

    }


    @Override
    protected void onPreExecute() {

        if (mDisplayProgressDialog) {
            mProgressDialog = ProgressDialog.show(mContext, null, "Creating account...");
        }


    }

    @Override
    protected RegisterResult doInBackground(String... params) {
        // Stays null if anything throws, including fewer than four params; onPostExecute then only
        // hides the progress dialog.
        RegisterResult result = null;
        try {
            String email = params[0];
            String password = params[1];
            String userName = params[2];
            String locale = params[3];

            this.email = email;
            CreateAccount request = new CreateAccount(email, password, userName, locale);

            HttpHelper mHttpHelper = new HttpHelper(mContext.getString(R.string.date_format));

            String json = mHttpHelper.toJson(request, CreateAccount.class);
            result = mHttpHelper.request(UiUtils.getCreateAccountBaseUrl(), json, "POST", RegisterResult.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(RegisterResult result) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (result != null) {
            // Status 0 means the account was created; any other status shows the returned error
            // message and leaves the dialog open.
            if (result.getStatus() == 0) {
                dismissDialog();
                Products products = new Products();
                products.setUserId(result.getUserId());
                products.setUsername(email);
                RalteRoApplication.getInstance().setProducts(products);
                RalteRoApplication.getInstance().getMainActivity().signIn(result.getUserId(), null, null);
            } else {
                Toast.makeText(mContext, result.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
