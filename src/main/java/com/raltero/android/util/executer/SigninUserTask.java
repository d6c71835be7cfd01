/*
 * Signs a user in against the server on a worker thread and reacts to the returned status on the
 * UI thread. onPreExecute can show a progress dialog. doInBackground hashes the password, builds a
 * SigninUser with device details, POSTs it as JSON and stores the resulting Products on the
 * application object. onPostExecute then maps the status code to toasts, message dialogs or
 * closing the login UI. When the passed-in Dialog is null, the shared DialogHelper login view is
 * used instead.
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
import com.raltero.android.model.SigninUser;
import com.raltero.android.util.DialogHelper;
import com.raltero.android.util.HttpHelper;
import com.raltero.android.util.UiUtils;

public class SigninUserTask extends AsyncTask<String, Void, Products> {
    /**
     * Optional caller dialog. It is closed on status 0, and when it is present the shared login
     * view is not reopened on failure.
     */
    protected Dialog mDialog;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private boolean mDisplayProgressDialog;

    public SigninUserTask(Context context, Dialog dialog, boolean displayProgressDialog) {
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
            mProgressDialog = ProgressDialog.show(mContext, null, "Signin user...");
        }
    }

    @Override
    protected Products doInBackground(String... params) {
        String userId, username, password, sha1Password, sha256Password;
        Products products = null;

        try
        {
            userId = params[0];
            username = params[1];
            password = params[2];
            // Both SHA-1 and SHA-256 digests are sent. A null password leaves both digests null
            // instead of passing null to digest.
            sha1Password = password == null ? null : UiUtils.digest(password, "SHA-1");
            sha256Password = password == null ? null : UiUtils.digest(password, "SHA-256");

            SigninUser signinUser = new SigninUser(userId, username, sha256Password, sha1Password,
                    UiUtils.getAppVersionName(),
                    UiUtils.getDeviceId(mContext),
                    UiUtils.getDeviceModel(),
                    UiUtils.getOsVersion(),
                    UiUtils.getLanguage());

            HttpHelper helper = new HttpHelper(mContext.getString(R.string.date_format));
            String json = helper.toJson(signinUser, SigninUser.class);

            products = helper.request(UiUtils.getSigninBaseUrl(),
                    json,
                    "POST",
                    Products.class);

            // The typed username and the plain password are attached to the result only when a
            // username was given. The userId is attached on its own whenever it is present.
            if (username != null) {
                products.setUsername(username);
                products.setPassword(password);
            }

            if (userId != null) {
                products.setUserId(userId);
            }

            // Reached only when every step above succeeded. If the request throws, products stays
            // null and the application keeps its previous Products.
            RalteRoApplication.getInstance().setProducts(products);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return products;
    }

    @Override
    protected void onPostExecute(Products products) {
        // It exists only when mDisplayProgressDialog was true, so the null check covers the case
        // where no progress dialog was shown.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Only statuses 1 and 2 set this flag. Statuses 3 and 5 show a message dialog instead, and
        // unlisted codes such as 4 fall to default and do nothing.
        boolean showSigninDialog = false;
        if (products != null) {
            /*
			0: Success
			1: Invalid email or password
			2: No active license	
			3: Device not activated	
			5: Email not verified
			 */
            switch (products.getStatus()) {
                case 0:
                    dismissDialog();
                    DialogHelper.getInstance(RalteRoApplication.getInstance().getMainActivity()).hideLogin();
                    break;

                case 1:
                    Toast.makeText(mContext, R.string.signin__lbl__invalid_email_or_pswd, Toast.LENGTH_LONG).show();
                    showSigninDialog = true;
                    break;

                case 2:
                    Toast.makeText(mContext, R.string.signin__lbl__no_license, Toast.LENGTH_LONG).show();
                    showSigninDialog = true;
                    break;

                case 3:
                    DialogHelper.getInstance(RalteRoApplication.getInstance()
                            .getMainActivity())
                            .showMessage("Device not active",
                                    "This account is currently used from another device. " +
                                            "Please sign in to chartapp.example and change your active device.");
                    break;

                case 5:
                    DialogHelper.getInstance(RalteRoApplication.getInstance()
                            .getMainActivity())
                            .showMessage("Account not verified",
                                    "Use the link in the registration email to verify your account");
                    break;

                default:
                    break;
            }
        }

        // The shared login view is reopened only when no caller dialog was supplied. A caller
        // dialog simply stays open, because only status 0 dismisses it.
        if (showSigninDialog && mDialog == null) {
            DialogHelper.getInstance(RalteRoApplication.getInstance().getMainActivity()).showLogin();
        }
    }
}
