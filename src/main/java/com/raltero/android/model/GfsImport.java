/*
 * Plain holder for a GRIB download request and its outcome: bounding box by top and bottom
 * latitude and left and right longitude, hours to download, GRIB name, file name, file size and a
 * result string. No check is made that top lies above bottom, and every value is stored as given;
 * an unset instance holds zeros and nulls.
 */
package com.raltero.android.model;

public class GfsImport 
{
	private double bottomlat;
	private String fileName;
	/**
	 * A long, so file sizes above int's limit of 2,147,483,647 bytes still fit.
	 */
	private long fileSize;
	private String gribName;
	private int hoursToDownload;
	private double leftlon;
	private String result;
	private double rightlon;
	private double toplat;
	
	public double getBottomlat() 
	{
		return bottomlat;
	}
	
	public String getFileName() 
	{
		return fileName;
	}
	public long getFileSize() {
		return fileSize;
	}
	public String getGribName() {
		return gribName;
	}
	public int getHoursToDownload() {
		return hoursToDownload;
	}
	public double getLeftlon() {
		return leftlon;
	}
	
	public String getResult() {
		return result;
	}
	
	public double getRightlon() {
		return rightlon;
	}
	
	public double getToplat() {
		return toplat;
	}
	
	public void setBottomlat(double bottomlat) {
		this.bottomlat = bottomlat;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public void setGribName(String gribName) {
		this.gribName = gribName;
	}
	
	public void setHoursToDownload(int hoursToDownload) {
		this.hoursToDownload = hoursToDownload;
	}
	
	public void setLeftlon(double leftlon) {
		this.leftlon = leftlon;
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	public void setRightlon(double rightlon) {
		this.rightlon = rightlon;
	}
	
	public void setToplat(double toplat) {
		this.toplat = toplat;
	}
	
}
