/*
 * Holds one day of forecast values, mostly as preformatted strings, plus sunrise, sunset and time
 * as Dates and one int. The string fields start as "", so their getters return an empty string
 * rather than null unless a setter stores null. speedInMSFromKmh turns a km/h string into a
 * metres-per-second label.
 */
package com.raltero.android.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class WeatherForecastDaily implements Serializable {
	/**
	 * Serialized objects that carry a different value fail to deserialize into this class, so
	 * change it only when the field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 188877L;

	private Date sunrise;
	private Date sunset;
	private Date time; 
	private String tx = ""; 
	private String tn = "";
	private String dd12 = ""; 
	private String ff12kmh = "";
	private String ww12 = ""; 
	private String ww12symbol = "";
	private String rr12 = "";
	private String sun24 = "";
	private int prr12;

	public String getDd12() {
		return dd12;
	}
	public String getFf12kmh() {
		return ff12kmh;
	}
	public int getPrr12() {
		return prr12;
	}
	public String getRr12() {
		return rr12;
	}
	public String getSun24() {
		return sun24;
	}
	public Date getSunrise() {
		return sunrise;
	}
	public Date getSunset() {
		return sunset;
	}
	public Date getTime() {
		return time;
	}
	public String getTn() {
		return tn;
	}
	public String getTx() {
		return tx;
	}
	public String getWw12() {
		return ww12;
	}
	public String getWw12symbol() {
		return ww12symbol;
	}
	
	public void setDd12(String dd12) {
		this.dd12 = dd12;
	}
	public void setFf12kmh(String ff12kmh) {
		this.ff12kmh = ff12kmh;
	}
	public void setPrr12(int prr12) {
		this.prr12 = prr12;
	}
	public void setRr12(String rr12) {
		this.rr12 = rr12;
	}
	public void setSun24(String sun24) {
		this.sun24 = sun24;
	}
	public void setSunrise(Date sunrise) {
		this.sunrise = sunrise;
	}
	public void setSunset(Date sunset) {
		this.sunset = sunset;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public void setTn(String tn) {
		this.tn = tn;
	}
	public void setTx(String tx) {
		this.tx = tx;
	}
	public void setWw12(String ww12) {
		this.ww12 = ww12;
	}
	public void setWw12symbol(String ww12symbol) {
		this.ww12symbol = ww12symbol;
	}

	public String speedInKnFromKmh(int kmh) {
		return null;
	}

	public String speedInMSFromKmh (String kmh) {
		// 0.27778 approximates 1000/3600. Null or empty input gives the placeholder; otherwise
		// "36" gives 10.00008, printed with no decimals as "10m/s". Locale.US keeps the number
		// format fixed, and non-numeric text makes parseDouble throw NumberFormatException.
		return ((kmh==null ||kmh.length()==0) ? "--.-m/s" : String.format(Locale.US,"%.0fm/s",Double.parseDouble(kmh)*0.27778));
	}

}
