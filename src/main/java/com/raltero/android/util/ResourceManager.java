/*
 * A singleton that picks the app's storage root, builds its folder layout, records the names of
 * chart resource files and copies bundled asset folders (data, fonts, tides) into storage.
 * initialize must run before any path or file-name getter: it sets basePath from the external
 * files dirs, creates the folders, sets the names, copies assets on first run or when the asset
 * version rises, clears old charts once, and saves settings. getInstalledChartIds matches the
 * product catalogue against four-character folders under charts, then resets and removes products
 * whose folder is gone.
 */
package com.raltero.android.util;

import android.content.res.AssetManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.model.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage resource files and storage paths
 *
 */
public class ResourceManager {

	/**
	 * This constant also serves as the lock object in getInstance.
	 */
	private static final String TAG = "u";
	/**
	 * volatile is what makes the double-checked locking in getInstance publish a fully built
	 * instance.
	 */
	private static volatile ResourceManager instance;
	/**
	 * Set by initialize and always ending with "/". Paths such as basePath + "/logs/" therefore
	 * hold "//", which java.io.File collapses.
	 */
	private String basePath;
	/**
	 * These file-name fields hold bare names, not paths, and stay null until initialize sets them.
	 */
	private String attrListFile;
	private String dayColorTableFile;
	private String duskColorTableFile;
	private String nightColorTableFile;
	private String attrNamesFile;
	private String objNamesFile;
	private String pslDataFile;
	private String encAttrNamesFile;
	private String lookupTablesFile;
	private String encObjNamesFile;
		
	private ResourceManager() {		
		
	}
		
	
	private void setDuskColorTableFile()
	{
		duskColorTableFile = "colortable_DUSK.txt";
	}
	
	private void setNightColorTableFile() 
	{
		nightColorTableFile = "colortable_NIGHT.txt";
	}
	
	private void setAttrNamesFile()
	{
		attrNamesFile = "attrnames.txt";
	}
	
	private void setObjNamesFile()
	{
		objNamesFile = "objnames.txt";
	}

	private void setPslDataFile()
	{
		pslDataFile = "pslb03_4_mod_01.dai";
	}

	private void setEncAttrNamesFile()
	{
		encAttrNamesFile = "attrnames_ienc_v2.txt";
	}
	
	private void setLookupTablesFile()
	{
		lookupTablesFile = "lookup_tables_tresco.txt";
	}

	private void setEncObjNamesFile()
	{
		encObjNamesFile = "objnames_ienc.txt";
	}
	
	/**
	 * mkdirs creates missing parents, and its result is not checked; an existing folder is left as
	 * it is.
	 */
	private void createDirectories() {

		File f = new File(basePath + "/data/");
		if (!f.isDirectory())
			f.mkdirs();
		
		
		f = new File(basePath + "/logs/");
		if (!f.isDirectory())
			f.mkdirs();

		f = new File(basePath + "/charts/");
		if (!f.isDirectory())
			f.mkdirs();
		
		f = new File(basePath + "/fonts/");
		if (!f.isDirectory())
			f.mkdirs();
		
		f = new File(basePath + "/charts/temp/");
		if (!f.isDirectory())
			f.mkdirs();

		f = new File(basePath + "/polar/");
		if (!f.isDirectory())
			f.mkdirs();

		f = new File(basePath + "/grib/");
		if (!f.isDirectory())
			f.mkdirs();

		f = new File(basePath + "/tides/");
		if (!f.isDirectory())
			f.mkdirs();
	}

	public static final ResourceManager getInstance() {
		if(instance == null) {
			synchronized(TAG)
			{
				// The second null check, made under the lock, stops two threads that both passed
				// the first check from each building an instance.
				if(instance == null)
				{
					instance = new ResourceManager();
				}
			}
		}
		return instance;
	}

	private void setAttrListFile()
	{
		attrListFile = "attrlist.txt";
	}
	
	private void setDayColorTableFile()
	{
		dayColorTableFile = "colortable_DAY.txt";
	}
	
	/**
	 * Deletes depth first, so each folder is empty by the time it is deleted. Any delete that
	 * returns false throws, including a path that does not exist: for example, an absent charts
	 * folder throws at once.
	 */
	void deleteRecursively(File dir) throws FileNotFoundException {
    	    
	    // before deleting the directory we delete its directory children
	    if(dir.isDirectory())
	    {
	        File[] childs = dir.listFiles();
	        for(File f : childs)
	        {
	        	deleteRecursively(f);
	        }
	    }

	    // actually delete the file
	    if(!dir.delete())
	    	throw new FileNotFoundException("Failed to delete file: " + dir);
	}
	
	public void copyDataAssets() {
		
		// No leading slash is needed here, since basePath already ends with "/".
		String targetFolderPath = basePath + "data/";
		
		AssetManager assetManager = RalteRoApplication.getInstance().getAssets();
		
		String folderName = RalteRoApplication.getInstance().getString(R.string.assets_input_folder_name);
				
		String[] inputFilesList = null;

		try {
			// Lists one level of names inside the asset folder; each listed name is then copied
			// into the target folder, replacing any existing file.
			inputFilesList = assetManager.list(folderName);			
		} catch (IOException e1) {
			Log.e(TAG, e1.getMessage());
		}
		
		for (int index = 0; index < inputFilesList.length; index++) {

			copyAsset(folderName, inputFilesList[index], targetFolderPath);
		}
	}

	public void copyTidesAssets() {

		String targetFolderPath = basePath + "/tides/";

		AssetManager assetManager = RalteRoApplication.getInstance().getAssets();

		String folderName = RalteRoApplication.getInstance().getString(R.string.assets_tides_folder_name);

		String[] inputFilesList = null;

		try {
			inputFilesList = assetManager.list(folderName);
		} catch (IOException e1) {
			Log.e(TAG, e1.getMessage());
		}

		for (int index = 0; index < inputFilesList.length; index++) {

			copyAsset(folderName, inputFilesList[index], targetFolderPath);
		}
	}
	
	
	public void initialize() {
		Settings settings = RalteRoApplication.getInstance().getSettings();
		
		// Index 0 is the primary storage volume; later entries are secondary volumes and are null
		// when a volume is unavailable.
		File[] files = ContextCompat.getExternalFilesDirs(RalteRoApplication.getInstance(), null);
		
		if (files[0] == null) 
			throw new IllegalStateException();
		

		// The second volume is used only when it exists, is available and the settings enable
		// external storage.
		if ((files.length > 1) && (files[1] != null) && settings.isExternalStorageEnabled()) {
			basePath = files[1].getPath() + "/";
		} else {
			basePath = files[0].getPath() + "/";
		}

		// The folders must exist before the asset copies below write into them.
		createDirectories();

		onSetupComplete();
		
		setAttrListFile();
		setDayColorTableFile();
		setDuskColorTableFile();
		setNightColorTableFile();
		setAttrNamesFile();
		setObjNamesFile();
		setEncAttrNamesFile();
		setLookupTablesFile();
		setEncObjNamesFile();
		setEncObjNamesFile();
		setPslDataFile();

		//copy assets if needed
		if ((!settings.isAssetsAlreadyCopied())) {
			copyDataAssets();
			copyFontAssets();
		}

		//copy assets if needed
		if ((settings.getAssetsAlreadyVersionCopied() < settings.getAssetsVersionToCopy())) {
			copyTidesAssets();
			copyDataAssets();
			copyFontAssets();

			settings.setAssetsAlreadyVersionCopied(settings.getAssetsVersionToCopy());
		}

		//when external storage is used, chart files left over on the internal disk
		//are deleted once; the flag is set when the internal disk cleanup succeeds
		if ((files.length > 1) && (files[1] != null) && settings.isExternalStorageEnabled()) {
			
			// Only a failure on the internal charts folder blocks the flag; a failure on the
			// external side is logged only. If the internal folder is missing, deleteRecursively
			// throws, so the cleanup is tried again on the next start.
			if (!settings.isOldChartsRemoved()){
				boolean remove = true;
				try {
					deleteRecursively(new File(files[1].getPath() + "/charts"));					
				} catch (IOException e) {
					Log.e("ResourceManager", "Error while deleting old charts from external disk err="+ e.getMessage());
				}
				// The charts folders went with the old charts: make them again for new downloads.
				createDirectories();
				try {
					deleteRecursively(new File(files[0].getPath() + "/charts"));					
				} catch (IOException e) {
					Log.e("ResourceManager", "Error while deleting old charts from disk err="+ e.getMessage());
					remove = false;
				}
				
				if (remove == true) {
					settings.setOldChartsRemoved(true);
				}
				
			}
		}
		// Saving once at the end persists the copied version, the cleanup flag and any copied flag
		// cleared by copyAsset.
		RalteRoApplication.getInstance().saveSettings(settings);
		
	}

	public void onSetupComplete() {

		
	}

	/**
	 * Counts volumes only: true whenever more than one entry is reported, even if the second is
	 * null, and the settings are not consulted.
	 */
	public boolean isExternalStorageEnabled() {
		File[] files = ContextCompat.getExternalFilesDirs(RalteRoApplication.getInstance(), null);

		return files.length > 1;
	}
	
	private void copyAsset(String folderName, String inputFileName, String targetFolderPath) {
		try {
			InputStream inputStream = RalteRoApplication.getInstance().getAssets().open(folderName + "/" + inputFileName);
			File targetFolder = new File(targetFolderPath);

			if (!targetFolder.isDirectory())
				targetFolder.mkdirs();

			File outputFile = new File(targetFolderPath + inputFileName);
			// Any existing target is deleted first, so the asset always replaces the stored copy.
			if (outputFile.exists()) {
				outputFile.delete();
			}

			if (!outputFile.exists()) {
				outputFile.createNewFile();
				OutputStream outputStream = new FileOutputStream(outputFile);

				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				outputStream.write(buffer);

				inputStream.close();

				outputStream.flush();
				outputStream.close();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			// This clears the copied flag only on the in-memory settings; it is persisted when
			// settings are saved later, as at the end of initialize.
			RalteRoApplication.getInstance().getSettings().setAssetsAlreadyCopied(false);
			System.out.println(folderName + "/" + inputFileName);
			Log.e(TAG, e.getMessage());
		}
		
	}
	
	public void copyFontAssets() {
		
		String targetFolderPath = basePath + "/fonts/";
		
		AssetManager assetManager = RalteRoApplication.getInstance().getAssets();
		
		String folderName = RalteRoApplication.getInstance().getString(R.string.assets_fonts_folder_name);
				
		String[] inputFilesList = null;

		try {
			inputFilesList = assetManager.list(folderName);			
		} catch (IOException e1) {
			Log.e(TAG, e1.getMessage());
		}
		
		for (int index = 0; index < inputFilesList.length; index++) {
			
			copyAsset(folderName, inputFilesList[index], targetFolderPath);
		}
	}

	/**
	 * An existing file is overwritten, because FileOutputStream truncates it; content is encoded
	 * with the default charset.
	 */
	public void writeTempFile(String tempFileName, String content){
		String tempDataFilePath = basePath + "/charts/temp/";
		
		  File file = new File(tempDataFilePath + tempFileName);
		  OutputStream outputStream = null;
		  try {
		         file.createNewFile();
		         outputStream = new FileOutputStream(file);
		         outputStream.write(content.getBytes());
		      } catch (FileNotFoundException e) {
		         e.printStackTrace();
		      } catch (IOException e) {
		         e.printStackTrace();
		      } finally {
		         if (outputStream != null) {
		            try {
		               outputStream.flush();
		               outputStream.close();
		            } catch (IOException e) {
		               e.printStackTrace();
		            }
		         }
		  }
	}
	
	public void clearTempCharts(){
		String tempChartsPath = getTempChartsPath();
		File dir = new File(tempChartsPath);
		// Only direct children are removed; File.delete fails on a non-empty subfolder, and the
		// return value is ignored.
		for( File file : dir.listFiles()) {
			file.delete();
		}
	}
	
	public String[] getInstalledChartIds(){
		Products products = RalteRoApplication.getInstance().getProducts();
		
		
		String chartsPath = getBasePath()+"/charts/";
		//charts that are existing on chart directory
		String[] existingCharts = new File(chartsPath).list();
	
		List<String> result = new ArrayList<String>();
				
		List<String> markedToRemoveFromProductsIds = new ArrayList<String>();
		
		for (Product product : products.getProducts()) {

			// Products neither installed nor ready to update are skipped, and expired ones are
			// skipped without being removed.
			if (!product.isInstalled() && !product.isReadyToUpdate()) {
				continue;
			}
			
			if (product.isExpired()) {
				continue;
			}
			
			// Only the last path segment, the downloaded file name, is matched against folder
			// names.
			String[] downloadSplit = product.getDownloadedPath().split("/");
			//checking if exists chart directory named as downloaded file
			boolean exists = false;
			if (existingCharts != null) {
				for(String entry : existingCharts) {
					// Folders whose names are not exactly four characters are ignored. Example:
					// file "AB12_v2.zip" matches folder "AB12", so "AB12" is added; two products
					// matching one folder add it twice.
					if (entry.length() != 4 ) {
						continue;
					}
					if (downloadSplit[downloadSplit.length-1].startsWith(entry)) {						
						result.add(entry);
						exists = true;
						break;
					}				
				}				
			}
			
			// A product with no matching folder is reset and its downloader dropped; its id is
			// removed together with the others in a single call after the loop.
			if (!exists) {
				product.setInstalled(false);
				product.setReadyToUpdate(false);
				product.setDownloaded(false);
				product.setDownloadedPath(null);
								
				RalteRoApplication.getInstance().removeDownloader(product);
				markedToRemoveFromProductsIds.add(product.getProductId());
			}
		}
		
		RalteRoApplication.getInstance().removeProducts(markedToRemoveFromProductsIds);
		return result.toArray(new String[result.size()]);
	}
	
	public String getAttrListFile() {
		return attrListFile;
	}
	
	public String getDayColorTableFile() {
		return dayColorTableFile;
	}


	public String getDuskColorTableFile() {
		return duskColorTableFile;
	}


	public String getNightColorTableFile() {
		return nightColorTableFile;
	}


	public String getAttrNamesFile() {
		return attrNamesFile;
	}


	public String getObjNamesFile() {
		return objNamesFile;
	}
	
	public String getTempChartsPath() {
		// This is the same folder that writeTempFile writes into and clearTempCharts empties.
		return basePath + "/charts/temp/";
	}

	public String getGribPath() {
		// Avoids a double slash, since initialize always leaves basePath ending with "/".
		if (basePath.endsWith("/")) {
			return basePath + "grib/";
		}
		else {
			return basePath + "/grib/";
		}
	}

	public String getPolarPath() {
		return basePath + "/polar/";
	}


	public String getPslDataFile() {
		return pslDataFile;
	}
	
    public String getBasePath() {
		return basePath;
	}

	public String getEncAttrNamesFile() {
		return encAttrNamesFile;
	}


	public String getLookupTablesFile() {
		return lookupTablesFile;
	}


	public String getEncObjNamesFile() {
		return encObjNamesFile;
	}



}
