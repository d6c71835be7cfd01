/*
 * Installs downloaded chart products one at a time on a single background thread. Callers get the
 * shared instance, which starts the thread on first use, and enqueue products. The thread unpacks
 * each product natively, records its status in a per-product map, updates the chart engine and map
 * view, and reports the result to an optional notifier. The queue object is also the lock and
 * monitor used to wake and stop the thread. getStatus reads the status map that the thread writes.
 */
package com.raltero.android.util;

import android.view.View;

import com.raltero.android.ChartLibrary;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.util.executer.AnalyticsTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class ChartInstaller extends Thread {
	private static ChartInstaller installer;

	/**
	 * Pending products in arrival order. Every access holds this list's own monitor, which
	 * enqueueProduct, run and stopInstaller also use for notify and wait.
	 */
	private LinkedList<Product> mProductQueue = new LinkedList<Product>();
	private boolean mStop;
	/**
	 * Latest status per product, written by the worker thread: in-progress when taken from the
	 * queue, then success or failure. A product gets an entry only once the thread polls it.
	 */
	private Map<Product, InstallStatus> mInstallationStatus = new HashMap<Product, InstallStatus>();

	/**
	 * Private, so getInstaller is the only way to get an instance; the thread starts as soon as
	 * that single instance is built.
	 */
	private ChartInstaller() {
		start();
	}

	public static final synchronized ChartInstaller getInstaller() {
		if (installer == null) {
			installer = new ChartInstaller();
		}

		return installer;
	}

	public final void enqueueProduct(final Product product) {
		synchronized (mProductQueue) {
			// Adding and notifying under the same lock that run checks before it waits means a
			// product added between a poll and the wait is still seen.
			mProductQueue.add(product);
			mProductQueue.notify();
		}
	}
	
	private IDownloadNotifier mNotifier;

	public IDownloadNotifier getNotifier() {
		return mNotifier;
	}

	/**
	 * An installed product reports SUCCESS whatever the map holds. Otherwise a missing entry
	 * becomes NOT_INITIATED, so a product never queued and one queued but not yet polled look the
	 * same.
	 */
	public InstallStatus getStatus(final Product product) {
		if (product.isInstalled()) {
			return InstallStatus.SUCCESS;
		}

		final InstallStatus status = mInstallationStatus.get(product);
		
		return status == null ? InstallStatus.NOT_INITIATED : status;
	}

	@Override
	public void run() {
		while (!mStop) {
			final Product product;
			synchronized (mProductQueue) {
				product = mProductQueue.poll();
			}
			if (product != null) {
				mInstallationStatus.put(product, InstallStatus.INSTALLATION_IN_PROGRESS);
				
				// A negative return from the native unpack counts as failure; zero or more counts
				// as success.
				if (unpackCharts(product.getProductId(), product.getDownloadedPath()) >= 0) {
					product.setInstalled(true);
					
					if (product.isReadyToUpdate()) {
						product.setReadyToUpdate(false);
						RalteRoApplication.getInstance().broadcastChartUpdated(View.GONE);
					}
					
					final String[] chartIds = ResourceManager.getInstance().getInstalledChartIds();
					// Busy-wait while the application reports a connection.
					while (RalteRoApplication.getInstance().isConnected());
					
					// Notify chart engine of the new installation.
					ChartLibrary.updateChartEngine(chartIds, chartIds.length);
					RalteRoApplication.getInstance().refreshMapView();
					
					mInstallationStatus.put(product, InstallStatus.SUCCESS);
					
					// Clear the temporary chart files.
					ResourceManager.getInstance().clearTempCharts();
					
					final Products products = RalteRoApplication.getInstance().getProducts();
					if (products != null) {
						// Track the successful chart download.
						final AnalyticsTask task = new AnalyticsTask(RalteRoApplication.getInstance().getMainActivity());
						task.execute(products.getUserId(),
								"CHART-DOWNLOADED", 
								product.getProductId(),
								null);
					}
				} else {
					// On failure both the installed and downloaded flags are cleared before
					// updateProduct stores the product.
					mInstallationStatus.put(product, InstallStatus.FAILURE);
					product.setInstalled(false);
					product.setDownloaded(false);
				}
				
				// Update the latest install status to the product.
				RalteRoApplication.getInstance().updateProduct(product);
				
				// If a notifier exists, notify.
				if (mNotifier != null) {
					// Sent after updateProduct, with the status just stored in the map for this
					// product.
					mNotifier.onResult(product.getProductId(), mInstallationStatus.get(product));
				}
			} else {
				synchronized (mProductQueue) {
					try {
						// Rechecked under the lock. If a product was enqueued or a stop was
						// requested since the poll, the wait is skipped and the loop tries again.
						if (mProductQueue.isEmpty() && !mStop) {
							mProductQueue.wait();
						}
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public final void setNotifier(IDownloadNotifier notifier) {
		mNotifier = notifier;
	}

	/**
	 * Sets the flag under the queue lock and notifies, so an idle worker wakes and leaves its
	 * loop. A product already being installed is finished first; products still queued are not
	 * taken.
	 */
	public final void stopInstaller() {
		synchronized (mProductQueue) {
			mStop = true;
			mProductQueue.notify();
		}
	}
	
	/**
	 * Implemented in native code; run treats a negative result as a failed install.
	 */
	public native int unpackCharts(final String productId, final String zippedFile);
}
