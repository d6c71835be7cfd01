/*
 * Serializable holder for a single string field, ddrose, with a plain getter and setter.
 */
package com.raltero.android.model;

import java.io.Serializable;

public class WeatherForecastObs implements Serializable {

  private static final long serialVersionUID = 122222L;

  private String ddrose;


  public String getDdrose() {
    return ddrose;
  }

  public void setDdrose(String ddrose) {
    this.ddrose = ddrose;
  }

}
