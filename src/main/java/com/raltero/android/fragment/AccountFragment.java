/*
 * Shows the signed-in user's name in the account submenu. When the light-state setting is nonzero,
 * the view is inflated with a dark Holo theme and a black background. The username is then read
 * from the object stored under "product_list" in the shared DatabaseHelper and put in the
 * signin_username view. With no stored object, the text stays as the layout sets it.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Products;
import com.raltero.android.storage.DatabaseHelper;

public class AccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // Any nonzero light state selects the dark variant; only 0 uses the inflater as given.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0){
            LayoutInflater darkInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
            view = darkInflater.inflate(R.layout.submenu_account_layout, container, false);
            view.setBackgroundColor(Color.BLACK);
        }else {
            view = inflater.inflate(R.layout.submenu_account_layout, container, false);
        }

        showAccountInfo(view);
        return view;
    }

    /**
     * Show account name
     * @param rootView Account information view
     */
    private void showAccountInfo(View rootView){
        //Bind online user data
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        // A null result means nothing is stored under this key, and the name field is left
        // untouched.
        Products p = databaseHelper.readObject("product_list", Products.class);

        if (p != null){
            ((TextView) rootView.findViewById(R.id.signin_username)).setText(p.getUsername());

            // The text view gets its own black background, to match the dark root set in
            // onCreateView.
            if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0 )
                rootView.findViewById(R.id.signin_username).setBackgroundColor(Color.BLACK);
        }
    }
}
