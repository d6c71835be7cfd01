/*
 * Shows the first product tagged "PREMIUM" with its display name, price, expiry date and a buy
 * button. The button's state reflects whether a purchase is possible, in progress or already done.
 * While alive, the fragment registers itself as the application's listener. A buy click sets the
 * purchasing flag and starts the purchase through the main activity. onProductsLoaded swaps in the
 * reloaded product with the same id and onCompleted ends the in-progress state, and both refresh
 * the button through updateButton.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PremiumDetailsFragment extends Fragment implements OnClickListener,
		RalteRoApplication.AppListener {

	Product product;
	TextView expireView;
	TextView buyButton;

	/**
	 * Set true by a buy click, and cleared again by onProductsLoaded or onCompleted.
	 */
	private boolean purchasing;


	private void updateButton() {
		// There are three outcomes. A purchasable, idle product gets an enabled "Buy". A purchase
		// in progress disables the button. A product that cannot be purchased is disabled and
		// labelled "Purchased" if already bought.
		if (product.canMakePurchase()) {
			if (purchasing) {
				buyButton.setEnabled(false);
				buyButton.setText("Purchase in progress...");
				buyButton.setTextColor(getResources()
						.getColor(R.color.gray_ligter));
			} else {
				buyButton.setEnabled(true);
				buyButton.setText("Buy");
				buyButton.setTextColor(getResources().getColor(
						R.color.setting_button));
			}
		} else {
			buyButton.setEnabled(false);
			buyButton.setTextColor(getResources().getColor(R.color.gray_ligter));
			if (product.isPurchased()) {
				buyButton.setText("Purchased");
			} else {
				buyButton.setText("Buy");
			}
		}

		// Zero means there is no expiry date, and the view keeps its existing text. Otherwise the
		// value is read as epoch milliseconds and formatted like "Expire Date: 2020-01-31" in the
		// default time zone.
		if (product.getExpireDate() != 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String expire = "Expire Date: "
					+ df.format(new Date(product.getExpireDate()));
			expireView.setText(expire);
		}
	}

	@Override
	public void onProductsLoaded(Products p) {
		// If no reloaded product has a matching id, the current product object is kept.
		for (Product x : p.getProducts()) {
			if (x.getProductId().equals(product.getProductId())) {
				product = x;
				break;
			}
		}

		purchasing = false;
		updateButton();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buy_chart:
			// The flag is set before launchPurchase() so the button disables immediately.
			purchasing = true;
			updateButton();
			RalteRoApplication.getInstance().getMainActivity().launchPurchase(product);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.premuim_details, container, false);
		// The first product whose tags contain "PREMIUM" wins. If none does, onCreateView returns
		// null, so the fragment has no view and never registers as listener.
		for (Product x : RalteRoApplication.getInstance().getProducts().getProducts()) {
			if (x.getTags().contains("PREMIUM")) {
				product = x;
				break;
			}
		}

		if (product == null)
			return null;

		expireView = (TextView) view.findViewById(R.id.chart_expire_date);

		buyButton = (TextView) view.findViewById(R.id.buy_chart);
		buyButton.setOnClickListener(this);
		// The application holds a single listener, so this replaces any earlier one. onDestroy
		// clears it again.
		RalteRoApplication.getInstance().listener = this;

		((TextView) view.findViewById(R.id.map_name)).setText(product
				.getDisplayName());

		((TextView) view.findViewById(R.id.chart_price)).append(product
				.getPrice() == null ? "" : product.getPrice());

		if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			view.setBackgroundColor(Color.BLACK);
			view.findViewById(R.id.item_container).setBackgroundColor(
					Color.BLACK);
			view.findViewById(R.id.layout_group_light).setBackgroundColor(
					Color.BLACK);
			view.findViewById(R.id.buy_chart).setBackgroundColor(Color.BLACK);

		}

		// Runs after buyButton and expireView are bound, because updateButton writes to both.
		updateButton();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RalteRoApplication.getInstance().listener = null;
	}

	@Override
	public void onCompleted() {
		purchasing = false;
		updateButton();
	}
}
