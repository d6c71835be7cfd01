/*
 * Sends a ping with the user id, device id and app version to a web service in the background. It
 * then reacts to the returned status on the UI thread by hiding or showing a message through
 * DialogHelper on the main activity.
 */
package com.raltero.android.util.executer;

import android.content.Context;
import android.os.AsyncTask;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.util.DialogHelper;
import com.raltero.android.util.HttpHelper;
import com.raltero.android.util.UiUtils;

public class PingTask extends AsyncTask<String, Void, Integer> {
    private final Context context;

    public PingTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(String... params) {
        // 9999 is returned when anything throws, such as a missing user id parameter or a failed
        // request.
        Integer result = 9999;

        try {
            String userId = params[0];

            PingReq request = new PingReq(userId, UiUtils.getDeviceId(context), UiUtils.getAppVersionName());
            HttpHelper mHttpHelper = new HttpHelper(context.getString(R.string.date_format));
            String json = mHttpHelper.toJson(request, PingReq.class);
            PingRes res = mHttpHelper.request("https://service.example/accountweb/ping", json, "POST", PingRes.class);

            result = res.status;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if(result!=null) {
            // Only statuses 0, 3 and 5 act: 0 hides any message shown earlier, 3 and 5 show their
            // fixed texts, and every other status, 9999 included, leaves the display as it is.
            switch (result) {
                case 0: {
                    DialogHelper.getInstance(RalteRoApplication.getInstance().getMainActivity()).hideMessage();
                    break;
                }
                case 3: {
                    DialogHelper.getInstance(RalteRoApplication.getInstance().getMainActivity()).showMessage("Your account is used on another ChartNav-device", "Due to chart license conditions ChartNav can only be used at one device at a time. Restart ChartNav if you want to use this devcie again.");
                    break;
                }
                case 5: {
                    DialogHelper.getInstance(RalteRoApplication.getInstance().getMainActivity()).showMessage("Account not verified", "Use the link in the registration email to verify your account");
                    break;
                }
            }
        }
    }

    public static class PingReq {

        final String productId;
        final String deviceType;
        final String userId;
        final String deviceId;
        final String version;

        public PingReq(String userId, String deviceId, String version) {
            // Product id and device type are fixed for every ping; only the user, device and
            // version vary.
            this.productId = "com.raltero.license.free";
            this.deviceType = "AND";
            this.userId = userId;
            this.deviceId = deviceId;
            this.version = version;
        }


    }

    public static class PingRes {
        Integer status;
        String errorMessage;

    }
}
