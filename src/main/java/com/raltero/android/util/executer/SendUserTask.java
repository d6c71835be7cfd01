/*
 * Sends a Facebook user's id, hash and random key to the server on a worker thread. It fills them
 * into a URL template from string resources and issues a GET. The parsed reply is only logged, and
 * the task gives nothing back to its caller.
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

public class SendUserTask extends AsyncTask<String, Void, Void> {

    private Context mContext;

    public SendUserTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Each of the first three params is URL-encoded as UTF-8 before it is put into the
            // query template. With fewer than three params an exception is thrown, and the catch
            // below swallows it.
            String fbId = URLEncoder.encode(params[0], "UTF-8"); //Id
            String hash = URLEncoder.encode(params[1], "UTF-8"); // Hash
            String rndKey = URLEncoder.encode(params[2], "UTF-8"); //rndKey


            Log.i("i-->", params[0]);


            String url = (RalteRoApplication.getInstance()
                    .getString(R.string.send_user_url)).replace("{fbId}", fbId).replace("{hash}", hash).replace("{rndKey}", rndKey);


            HttpHelper h = new HttpHelper(mContext.getString(R.string.date_format));
            FacebookUserResult result = h.request(url, null, "GET", FacebookUserResult.class);


            Log.i("result-->", result.getName());


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;


    }
}
