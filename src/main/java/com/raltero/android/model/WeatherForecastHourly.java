/*
 * Serializable holder for one hourly forecast entry: a timestamp plus string fields that start as
 * empty strings rather than null. Helper methods turn the temperature and speed strings into
 * display text.
 */
package com.raltero.android.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class WeatherForecastHourly implements Serializable {

  private static final long serialVersionUID = 3422331L;


  private Date time;
  private String dd = "";
  private String ffkmh = "";
  private String tt = "";
  private String wwsymbol = "";


  public String getDd() {
    return dd;
  }


  public String getFfkmh() {
    return ffkmh;
  }


  public Date getTime() {
    return time;
  }


  public String getTt() {
    return tt;
  }


  /**
   * Parses tt, rounds it to the nearest whole number and appends the unit, so "21.6" with "°"
   * gives "22°". Any parse failure, including the empty default, returns "".
   */
  public CharSequence getTtRoudedWithUnit(String unit) {
    try {
      return Math.round(Double.parseDouble(tt)) + unit;
    } catch (Exception e) {
      return "";
    }
  }


  public String getWwsymbol() {
    return wwsymbol;
  }


  public void setDd(String dd) {
    this.dd = dd;
  }


  public void setFfkmh(String ffkmh) {
    this.ffkmh = ffkmh;
  }


  public void setTime(Date time) {
    this.time = time;
  }


  public void setTt(String tt) {
    this.tt = tt;
  }


  public void setWwsymbol(String wwsymbol) {
    this.wwsymbol = wwsymbol;
  }


  /**
   * Converts km/h to m/s with the factor 0.27778, so "36" gives 10.00008 and prints "10m/s".
   * Locale.US keeps the number format the same on every device.
   */
  public String speedInMSWithUnit() {
    if (ffkmh.length() == 0)
      return "";
    double speedInMS = 0.27778 * Double.parseDouble(ffkmh);
    return String.format(Locale.US, "%.0fm/s", speedInMS);
  }


  public String speedInKnFromKmh(int fromKmh) {
    return null;
  }

}
