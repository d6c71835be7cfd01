/*
 * Lists the chart products in an expandable list, with main groups as headers and product groups
 * as the child rows. groupProducts builds two maps at once: main group to a name-sorted list of
 * group items for display, and product group to its products for use on click. initList builds the
 * adapter from those maps, expands every group and handles child clicks. A click opens either a
 * product list or a chart details fragment, depending on how many of the group's products have no
 * special chart group. Destroying the fragment resets the downloader of every product.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This list shows the chart products including their update status
 *
 */
public class ProductInstallationFragment extends Fragment {

	/**
	 * Reassigned on every initList, and used by the adapter to keep groups expanded.
	 */
	protected ExpandableListView productList;
	protected ProductListAdapter adapter;
	/**
	 * Maps a product group name to all of its chart products; it is rebuilt by each groupProducts
	 * call and read by the child click listener.
	 */
	private Map<String, List<Product>> productsByGroup = new HashMap<String, List<Product>>();

	protected Map<String, List<ProductItem>> groupProducts() {
		Products products = RalteRoApplication.getInstance().getProducts();
		Map<String, List<ProductItem>> mainGroups = new HashMap<String, List<ProductItem>>();
		productsByGroup = new HashMap<String, List<Product>>();
		// Only products tagged "CHART" are considered; all others are skipped before either map is
		// touched.
		for (Product product : products.getProducts()) {
			// Only chart products are listed
			if (!product.getTags().contains("CHART")) {
				continue;
			}
			List<ProductItem> groups = mainGroups.get(product.getMainGroup());
			if (groups == null || groups.equals("")) {
				groups = new ArrayList<ProductItem>();
			}

			// Every chart product is added to its product group here, even when that group's
			// display item already exists, so the click handler sees all of them.
			List<Product> subGroupProducts = this.productsByGroup.get(product.getProductGroup());
			if (subGroupProducts == null) {
				subGroupProducts = new ArrayList<Product>();
			}

			subGroupProducts.add(product);
			this.productsByGroup.put(product.getProductGroup(), subGroupProducts);

			// ProductItem equality compares names only, so only the first product seen in a group
			// sets that row's update flag. For example, products A (group X, ready) and then B
			// (group X, not ready) give one row X shown as ready.
			if (groups.contains(new ProductItem(product.getProductGroup(), product.isReadyToUpdate()))) {
				continue;
			}

			groups.add(new ProductItem(product.getProductGroup(), product.isReadyToUpdate()));
			// Sorting after each insertion keeps every main group's child list ordered by name.
			if (groups.size() > 1) {
				Collections.sort(groups, new ProductItemComparator());
			}

			mainGroups.put(product.getMainGroup(), groups);
		}
		return mainGroups;
	}

	/**
	 * Resets the downloader for every product the application holds, whether or not it is tagged
	 * "CHART".
	 */
	public void unregisterProducts() {
		Products products = RalteRoApplication.getInstance().getProducts();
		for (Product product : products.getProducts()) {
			RalteRoApplication.getInstance().resetDownloader(product);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// A non-zero light state inflates the layout with the Holo theme on a black root view.
		if (0 != RalteRoApplication.getInstance().getSettings().getSelected_light_state()) {
			LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
			view = themedInflater.inflate(R.layout.product_installation, container, false);
			view.setBackgroundColor(Color.BLACK);
		} else {
			view = inflater.inflate(R.layout.product_installation, container, false);
		}
		initList(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Downloaders are reset only after the fragment itself is destroyed.
		unregisterProducts();
	}

	public void refresh() {
		// Rebuilds the list from the current products; this needs the view to exist, so it only
		// works between onCreateView and the destruction of the view.
		initList(getView());
	}

	protected class ProductListAdapter extends BaseExpandableListAdapter {

		private Map<String, List<ProductItem>> groups;
		/**
		 * Header positions come from the key set of the map passed in; for a HashMap that order is
		 * not defined, so headers are not sorted.
		 */
		private String[] groupNames;

		public ProductListAdapter(Map<String, List<ProductItem>> mapByMainGroup) {
			this.groups = mapByMainGroup;
			this.groupNames = new String[mapByMainGroup.size()];
			this.groupNames = mapByMainGroup.keySet().toArray(this.groupNames);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The group position selects a main group name in groupNames, and the child position
			// indexes that group's sorted item list.
			return this.groups.get(groupNames[groupPosition]).get(childPosition);
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return 1L;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup) {
			final ProductItem child = (ProductItem) this.getChild(groupPosition, childPosition);
			ProductViewHolder holder;
			// New rows are inflated once and store their holder as the tag; recycled rows reuse
			// that holder instead of searching for the views again.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.product_list_row, null);
				holder = new ProductViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.product_name);
				holder.expiryView = (TextView) view.findViewById(R.id.expiry);

				view.setTag(holder);
			} else {
				holder = (ProductViewHolder) view.getTag();
			}

			holder.nameView.setText(child.name);
			// Groups ready to update are shown in red and all others in black; dark mode then
			// overrides both with blue text on a black row.
			if (child.readyToUpdate) {
				holder.nameView.setTextColor(Color.RED);
			} else {
				holder.nameView.setTextColor(Color.BLACK);
			}
			if (0 != RalteRoApplication.getInstance().getSettings().getSelected_light_state()) {
				holder.nameView.setTextColor(Color.BLUE);
				holder.expiryView.setBackgroundColor(Color.BLACK);
				view.setBackgroundColor(Color.BLACK);
			}
			return view;
		}

		/**
		 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
				// Indexed through groupNames in the same way as getChild, so the counts match the
				// rows that getChild returns.
				return this.groups.get(this.groupNames[groupPosition]).size();
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return 0;
		}

		@Override
		public Object getGroup(final int groupPosition) {
			return groupNames[groupPosition];
		}

		@Override
		public int getGroupCount() {
				return groupNames.length;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View view, ViewGroup viewGroup) {
			if (view == null) {
				final LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.chart_group, null);
			}
			final TextView groupName = (TextView) view.findViewById(R.id.chart_group_name);
			// Each header is drawn in bold with the main group name taken from getGroup.
			groupName.setTypeface(null, Typeface.BOLD);
			final String group = (String) this.getGroup(groupPosition);
			groupName.setText(group);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Child items can be selected
		 *
		 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Override this method to change default behaviour and make it impossible to close the groups
		 *
		 * @see android.widget.ExpandableListAdapter#onGroupCollapsed(int)
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
			productList.expandGroup(groupPosition);
		}

	}

	/**
	 * This class holds the view components in the tag attribute in order to reuse it in the ListView
	 */
	protected class ProductViewHolder {
		TextView nameView;
		TextView expiryView;
	}

	/**
	 * One child row per product group, carrying the group name and the update flag of the first
	 * product seen in it; an item with a null name never equals anything.
	 */
	private class ProductItem {
		private String name;
		private boolean readyToUpdate;

		ProductItem(String groupName, boolean needsUpdate) {
			this.name = groupName;
			this.readyToUpdate = needsUpdate;
		}

		@Override
		public boolean equals(Object obj) {
			if (this.name == null) {
				return false;
			}
			if (obj == null || !(obj instanceof ProductItem)) {
				return false;
			}
			return this.name.equals(((ProductItem) obj).name);
		}
	}

	public class ProductItemComparator implements Comparator<ProductItem> {
		@Override
		public int compare(ProductItem product1, ProductItem product2) {
			// Orders items by name; it requires non-null names, since compareTo is called on the
			// first one.
			return product1.name.compareTo(product2.name);
		}
	}

	/**
	 * Runs on creation and again on refresh; every call builds a new adapter from a fresh grouping
	 * and expands all groups.
	 */
	protected void initList(View view) {
		this.productList = (ExpandableListView) view.findViewById(R.id.product_list);

		this.adapter = new ProductListAdapter(groupProducts());
		this.productList.setAdapter(this.adapter);
		if (0 != RalteRoApplication.getInstance().getSettings().getSelected_light_state()) {
			this.productList.setBackgroundColor(Color.BLACK);
		}
		for (int i = 0, count = this.adapter.getGroupCount(); i < count; i++) {
			this.productList.expandGroup(i);
		}
		this.productList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, final View view, final int groupPosition, final int childPosition, long id) {
				final ProductItem productGroupItem = (ProductItem) ProductInstallationFragment.this.adapter.getChild(groupPosition, childPosition);
				final String productName = productGroupItem.name;
				// The child's name is a product group name, used as the key into productsByGroup.
				List<Product> productsInSubGroup = productsByGroup.get(productName);

				List<Product> regularProducts = new ArrayList<Product>();
				// Counts the "regular" products, which are those with no special chart group.
				int regularProductCounter = 0;
				for (Product product : productsInSubGroup) {
					if(product.getSpecialChartGroup() == null) {
						regularProductCounter++;
					}
				}

				// With more than one regular product a ProductListFragment shows just those.
				// Otherwise a ChartDetailsFragment gets every special chart with its update flag,
				// plus the regular product if there is one. For example, one regular product and
				// two special ones open the details view with that product and two special charts.
				if(regularProductCounter > 1) {
					for (Product product : productsInSubGroup) {
						if(product.getSpecialChartGroup() == null) {
							regularProducts.add(product);
						}
					}

					ProductListFragment  productDetails = new ProductListFragment();
					productDetails.setProducts(regularProducts, false);
					RalteRoApplication.getInstance().showFragment(productDetails);
				} else {
					ChartDetailsFragment productDetails = new ChartDetailsFragment();
					for (Product product : productsInSubGroup) {
						if(product.getSpecialChartGroup() != null) {
							productDetails.addSpecialChart(product, product.isReadyToUpdate());
						} else {
							productDetails.product = product;
						}
					}
					RalteRoApplication.getInstance().showFragment(productDetails);
				}

				// Returning true marks the click as handled.
				return true;
			}
		});

	}
}
