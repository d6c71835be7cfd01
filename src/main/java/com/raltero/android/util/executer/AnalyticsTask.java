/*
 * Posts one analytics event, built from four string parameters, as JSON to a web service in the
 * background and returns the status from the response.
 */
package com.raltero.android.util.executer;

import android.content.Context;
import android.os.AsyncTask;

import com.raltero.android.R;
import com.raltero.android.util.HttpHelper;

public class AnalyticsTask extends AsyncTask<String, Void, Integer> {
    private final Context context;

    public AnalyticsTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(String... params) {
        // Stays 1 when any step throws, for example with fewer than four params or a failed
        // request.
        Integer result = 1;

        try {
            // Params are read in the order user id, category, action, label.
            String userId = params[0];
            String category = params[1];
            String action = params[2];
            String label = params[3];

            AnalyticsReq req = new AnalyticsReq(userId, category, action, label);
            HttpHelper mHttpHelper = new HttpHelper(context.getString(R.string.date_format));
            String json = mHttpHelper.toJson(req, AnalyticsReq.class);
            AnalyticsRes res = mHttpHelper.request("https://service.example/accountweb/analyticsEvent", json, "POST", AnalyticsRes.class);
            result = res.status;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
    }

    public static class AnalyticsReq {

        final String deviceType;
        final String userId;
        final String category;
        final String action;
        final String label;

        public AnalyticsReq(String userId, String category, String action, String label) {
            // Device type is fixed to AND for every event; these fields form the request body that
            // HttpHelper.toJson produces.
            deviceType = "AND";
            this.userId = userId;
            this.category = category;
            this.action = action;
            this.label = label;
        }
    }

    public static class AnalyticsRes {
        Integer status;
        String errorMessage;
    }
}
