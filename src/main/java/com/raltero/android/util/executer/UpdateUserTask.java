/*
 * Sends a name update for a Facebook user as a GET on a worker thread. It returns the parsed
 * FacebookUserResult, or null when any step fails. The five params are id, hash, random key, new
 * name and old name, and all are URL-encoded before being placed into the URL.
 */
package com.raltero.android.util.executer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.FacebookUserResult;
import com.raltero.android.util.HttpHelper;

import java.net.URLEncoder;

public class UpdateUserTask extends AsyncTask<String, Void, FacebookUserResult> {

    private Context mContext;

    public UpdateUserTask(Context context) {
        mContext = context;
    }

    @Override
    protected FacebookUserResult doInBackground(String... params) {
        FacebookUserResult result = null;

        try {
            String fbId = URLEncoder.encode(params[0], "UTF-8"); //Id
            String hash = URLEncoder.encode(params[1], "UTF-8"); // Hash
            String rndKey = URLEncoder.encode(params[2], "UTF-8"); //rndKey
            String name = URLEncoder.encode(params[3], "UTF-8");
            String oldName = URLEncoder.encode(params[4], "UTF-8");

            String url = RalteRoApplication.getInstance()
                    .getString(R.string.update_user_url)
                    .replace("{fbId}", fbId)
                    .replace("{hash}", hash)
                    .replace("{rndKey}", rndKey)
                    .replace("{name}", name)
                    + oldName;

            HttpHelper h = new HttpHelper(mContext.getString(R.string.date_format));
            result = h.request(url, null, "GET", FacebookUserResult.class);

            Log.i("result-->", result.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
