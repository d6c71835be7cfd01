/*
 * Base class for the import handlers. It holds the Context they use to open uris, read resources
 * and reach the cache directory.
 */
package com.raltero.android.util;

import android.content.Context;

/**
 * ImportHandler is a base class for implementing import handlers that gather data from a uri,
 * note: a type of importer for each type of object you are trying to import
 *
 *
 */

public class ImportHandler {


  protected Context context;

  public ImportHandler(Context context) {
    this.context = context;
  }
}
