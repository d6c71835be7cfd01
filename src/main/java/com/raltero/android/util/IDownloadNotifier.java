/*
 * Callback for a product's download progress and final install status.
 */
package com.raltero.android.util;

public interface IDownloadNotifier {
	void onProgress(final String productId, double progress);
	void onResult(final String productId, final InstallStatus result);
}
