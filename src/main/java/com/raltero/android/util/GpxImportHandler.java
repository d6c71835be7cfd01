/*
 * Parses a GPX file from a uri and groups its names under localized headings for an import screen.
 * importGpx must succeed before getSections and getParser return anything other than null or their
 * earlier values. The parser kept here is the one used for later requests for points, routes and
 * tracks.
 */
package com.raltero.android.util;

import android.content.Context;
import android.net.Uri;

import com.raltero.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * GpxImportHandler handles the creation of gpx tracks, routes and waypoint data from a uri
 * provided
 *
 *
 */
public class GpxImportHandler extends ImportHandler {
  private Map<String, List<String>> sections;
  private GpxParser gpxParser;

  public GpxImportHandler(Context context) {
    super(context);
  }

  /**
   * @return the sections of gpx import options
   */
  public Map<String, List<String>> getSections() {
    return sections;
  }

  /**
   * @return the GpxParser that represents the gpx file, can be used to request points, routes and
   *         tracks
   */
  public GpxParser getParser() {
    return gpxParser;
  }


  /**
   * Headings keep insertion order: marks, routes and tracks, each left out when empty, then an
   * import heading that always holds the save action. An IOException is rethrown as SAXException,
   * so importGpx needs only one catch.
   */
  private Map<String, List<String>> buildSections(Uri uri) throws ParserConfigurationException, SAXException {
    Map<String, List<String>> map = new LinkedHashMap<>();
    try {
      gpxParser = new GpxParser(this.context.getContentResolver().openInputStream(uri));
      List<String> marks = gpxParser.getMarkNames();
      if (marks.size() > 0) {
        map.put(this.context.getString(R.string.gpx__lbl__marks), marks);
      }
      List<String> routes = gpxParser.getRouteNames();
      if (routes.size() > 0) {
        map.put(this.context.getString(R.string.gpx__lbl__routes), routes);
      }
      List<String> tracks = gpxParser.getTrackNames();
      if (tracks.size() > 0) {
        map.put(this.context.getString(R.string.gpx__lbl__tracks), gpxParser.getTrackNames());
      }
      List<String> actions = new ArrayList<>();
      actions.add(this.context.getString(R.string.gpx__lbl__save));
      map.put(this.context.getString(R.string.settings__lbl__tools_import), actions);
    } catch (IOException ioEx) {
      ioEx.printStackTrace();
      throw new SAXException(ioEx);
    }
    return map;
  }

  /**
   * @param uri - uri representing the path to import the gpx
   * @return - true if import was successfull, false if import was not able to build sections
   */
  public boolean importGpx(Uri uri) {
    // On failure, sections keeps its earlier value and false is returned, while gpxParser may
    // already point at the new file.
    try {
      this.sections = buildSections(uri);
      return true;
    } catch (ParserConfigurationException | SAXException e) {
      return false;
    }

  }
}
