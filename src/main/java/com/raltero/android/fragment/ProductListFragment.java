/*
 * Lists chart products in an expandable list and keeps that list current as downloads report in.
 * setProducts must be called before the base class asks getProductGroups for the groups.
 * getProductGroups sorts the shared products list in place by display name and buckets the
 * products tagged CHART, either by special sub-group or by product group. Download callbacks post
 * onto the UI thread before notifying the adapter. Destroying the fragment resets the downloader
 * for every product the application holds, and tapping a child opens that product's chart details.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Product;
import com.raltero.android.util.IDownloadNotifier;
import com.raltero.android.util.InstallStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListFragment extends ProductListFragment2 implements IDownloadNotifier {

  /**
   * Uses String.compareTo on the display names, so the order is case-sensitive: "Zed" sorts before
   * "alpha".
   */
  public class ProductNameComparator implements Comparator<Product> {
    @Override
    public int compare(Product p1, Product p2) {
      return p1.getDisplayName().compareTo(p2.getDisplayName());
    }
  }
  
  /**
   * Set in setProducts; it picks the grouping key used in getProductGroups.
   */
  boolean groupBySpecialSubGroup;
  List<Product> products;
  private double progress;
  /**
   * When true, the download callbacks skip their adapter refresh, while refresh() still notifies
   * regardless.
   */
  private boolean suppressRefresh;
  
  @Override
  protected Map<String, List<Product>> getProductGroups() {
    
    // find all products with tag CHART and group them based on group name/special group
    Map<String, List<Product>> groups = new HashMap<String, List<Product>>();
    
    // Sorts the caller's list in place. Because the buckets are filled in this order, each group's
    // list ends up in name order too.
    Collections.sort(products, new ProductNameComparator());
    for (Product product : products) {
      if (product.getTags().contains("CHART")) {
        // A null group name is a valid HashMap key, so all products without a group share one
        // bucket.
        String group = groupBySpecialSubGroup ? product.getSpecialChartSubGroup() : product.getProductGroup();
        List<Product> productList = groups.get(group);
        if (productList == null) {
          productList = new ArrayList<Product>();
        }
        productList.add(product);
        // For an existing group this simply stores the same list again.
        groups.put(group, productList);
      }
    }
    
    return groups;
  }
  
  public void cancelDownloads() {
    // This covers the application's whole product set, not only the charts listed here.
    for (Product product : RalteRoApplication.getInstance().getProducts().getProducts()) {
      RalteRoApplication.getInstance().resetDownloader(product);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    cancelDownloads();
  }

  @Override
  public void onProgress(String id, final double value) {
    Activity a = getActivity();
    if (a != null) {
      // With no activity attached the update is dropped. Otherwise the adapter is only touched on
      // the UI thread.
      a.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progress = value;
          if (!suppressRefresh) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }
  }
  
  @Override
  public void onResult(String id, InstallStatus installStatus) {
    Activity a = getActivity();    
    if (a != null) {
      a.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!suppressRefresh) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }
  }
  
  public void refresh() {
    adapter.notifyDataSetChanged();
  }

  public void setProducts(List<Product> products, boolean groupBySpecialSubGroup) {
    this.groupBySpecialSubGroup = groupBySpecialSubGroup;
    this.products = products;
  }

  @Override
  protected void setupList(View view) {
    super.setupList(view);
    productList.setOnChildClickListener(new OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // show details fragment
        Product product = (Product)adapter.getChild(groupPosition, childPosition);
        ChartDetailsFragment details = new ChartDetailsFragment();
        // The product is handed over through a field rather than an arguments bundle.
        details.product = product;
        RalteRoApplication.getInstance().showFragment(details);
        // Returning true marks the click as handled.
        return true;
      }
    });
  }
    
}
