package com.raltero.android.util;

/**
 * Enum for Install Status
 *
 */
public enum InstallStatus {
	
	/**
	 * none download was initiated
	 */
	NOT_INITIATED,
	
	/**
	 * The installation is complete
	 */
	SUCCESS, 
		
	/**
     * Download in progress
     */
    DOWNLOAD_IN_PROGRESS,

	/**
	 * charts unpacking and installation process;
	 */
	INSTALLATION_IN_PROGRESS,
	
	/**
	 * An error occurred
	 */
	FAILURE;
	
}
