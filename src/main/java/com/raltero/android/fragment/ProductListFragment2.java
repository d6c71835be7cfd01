/*
 * Base class for screens that show products in an ExpandableListView grouped by name, with every
 * group kept expanded. Subclasses supply the groups through getProductGroups as a map from group
 * name to products. onCreateView inflates the layout, using a black Holo variant when the light
 * state is nonzero, and setupList builds a ProductListAdapter over the map. The adapter recycles
 * row views through ProductRowHolder and tints rows by product state.
 */
package com.raltero.android.fragment;

import android.content.Context;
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

import java.util.List;
import java.util.Map;

public abstract class ProductListFragment2 extends Fragment {

	protected ProductListAdapter adapter;

	protected ExpandableListView productList;

	/**
	 * Called by setupList on each view creation. The map's key iteration order decides the order
	 * of the groups.
	 */
	protected abstract Map<String, List<Product>> getProductGroups();

	protected void setupList(View view) {
		productList = (ExpandableListView) view
				.findViewById(R.id.product_list);
		// The adapter copies the map's keys once, so keys added later do not appear. The child
		// lists are still read from the map on each call.
		adapter = new ProductListAdapter(getProductGroups());
		productList.setAdapter(adapter);

		if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			productList.setBackgroundColor(Color.BLACK);
		}

		// Expands every group initially, and the adapter's onGroupCollapsed re-expands any group
		// the user collapses.
		int count = adapter.getGroupCount();
		for (int position = 0; position < count; position++)
			productList.expandGroup(position);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view_group;

		if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {

			final Context contextThemeWrapper = new ContextThemeWrapper(
					getActivity(), android.R.style.Theme_Holo);

			final LayoutInflater localInflater = inflater
					.cloneInContext(contextThemeWrapper);
			view_group = localInflater.inflate(R.layout.product_installation,
					container, false);
			view_group.setBackgroundColor(Color.BLACK);

		} else {
			view_group = inflater.inflate(R.layout.product_installation,
					container, false);
		}

		setupList(view_group);
		return view_group;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected class ProductListAdapter extends BaseExpandableListAdapter {

		private Map<String, List<Product>> productGroups;
		/**
		 * Holds the group names indexed by group position, in the map's key iteration order. For
		 * example, group position 1 is the second key.
		 */
		private String[] groupNames;

		public ProductListAdapter(Map<String, List<Product>> products) {
			productGroups = products;
			groupNames = new String[products.size()];
			// A correctly sized array is filled in place by toArray and returned.
			groupNames = products.keySet().toArray(groupNames);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Resolves the group position to its name and then indexes that group's list. A
			// position past either bound throws.
			return productGroups.get(groupNames[groupPosition]).get(
					childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every child reports id 1 and every group id 0, which is consistent with hasStableIds
			// returning false.
			return 1;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			Product product = (Product) getChild(groupPosition, childPosition);

			ProductRowHolder holder;
			// A new row is inflated only when there is no recycled view. Its two TextViews are
			// cached in a holder stored as the view's tag, so reused rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.product_list_row, null);
				holder = new ProductRowHolder();

				holder.nameView = (TextView) convertView
						.findViewById(R.id.product_name);
				holder.expiryView = (TextView) convertView
						.findViewById(R.id.expiry);
				convertView.setTag(holder);

			} else {
				holder = (ProductRowHolder) convertView.getTag();
			}
			// Red marks expired or update-ready products. It is set on every bind, because rows are
			// recycled. In dark mode the black background set below replaces it.
			if (product.isExpired() || product.isReadyToUpdate()) {
				convertView.setBackgroundColor(Color.RED);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.nameView.setText(product.getDisplayName());

			if (RalteRoApplication.getInstance().getSettings()
					.getSelected_light_state() != 0) {
				// Dark mode colors the name blue and blacks out both the expiry view and the row.
				holder.nameView.setTextColor(Color.BLUE);
				holder.expiryView.setBackgroundColor(Color.BLACK);
				convertView.setBackgroundColor(Color.BLACK);

			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return productGroups.get(groupNames[groupPosition]).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupNames[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return groupNames.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView groupName;
			String group;

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.chart_group, null);
			}

			groupName = (TextView) convertView
					.findViewById(R.id.chart_group_name);
			// Bold is applied on every bind, because a recycled group view might otherwise lack
			// it.
			groupName.setTypeface(null, Typeface.BOLD);
			group = (String) getGroup(groupPosition);
			groupName.setText(group);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		// Groups are kept expanded at all times
		@Override
		public void onGroupCollapsed(int groupPosition) {
			// Re-expanding from inside the collapse callback reverses any user collapse.
			productList.expandGroup(groupPosition);
		}

	}

	protected class ProductRowHolder {
		TextView nameView;
		TextView expiryView;
	}

}
