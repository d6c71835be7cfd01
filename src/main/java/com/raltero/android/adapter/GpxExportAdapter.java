/*
 * Shows an expandable checklist of marks, routes and tracks whose last group holds action rows,
 * and turns the picked items into a GPX file to share or into entries stored by the app. Selection
 * lives in two places: selectedGroups holds positions of groups picked whole, and selectedChildren
 * holds per-group child positions for partial picks; setChildSelected moves a group between them
 * as it fills or empties. A click on an action row reaches onClick, which either builds a GPX
 * document, writes it to a temp file and hands it to a share or mail intent, or copies parsed
 * import items into app storage after duplicate checks. Group labels double as map keys, so
 * selection keys, groupItems keys and the localized label strings must match.
 */
package com.raltero.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.data.storage.TrackTable;
import com.raltero.android.model.Mark;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Track;
import com.raltero.android.model.TrackPosition;
import com.raltero.android.util.GpxBuilder;
import com.raltero.android.util.GpxImportHandler;
import com.raltero.android.util.GpxParser;
import com.raltero.android.util.ResourceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

public class GpxExportAdapter extends BaseExpandableListAdapter implements View.OnClickListener{

    /**
     * Used to inflate rows, read localized labels, show toasts and start share activities.
     */
    private Context context;
    /**
     * Keys of groupItems in map order; an index here is the group position, and the last index is
     * treated as the action group by getGroupView and getChildView.
     */
    private String[] groupNames;
    /**
     * Group label to child labels, either built by buildExportGroups or taken from the import
     * handler.
     */
    private Map<String, List<String>> groupItems;
    /**
     * Positions of groups selected whole; entries are Integer, so removals cast to Integer to
     * remove by value rather than by index.
     */
    private List<Integer> selectedGroups;
    /**
     * Group label to selected child positions, used only for groups not fully selected.
     */
    private Map<String, List<Integer>> selectedChildren;
    /**
     * Parsed import data, set only by the import constructor; the save methods index into its
     * lists, and it stays null after the export constructor.
     */
    private GpxParser navigationData;
    /**
     * Reads stored tracks for export and duplicate checks, and receives imported tracks.
     */
    private TrackTable trackStore = new TrackTable();

    /**
     * Reassigned on each getChildView call; click listeners capture positions, not this holder.
     */
    private RowHolder currentHolder = null;

    private class RowHolder {
        TextView nameView;
        CheckBox selectBox;
    }


    /**
     * Export mode: groups come from the marks, routes and tracks currently held by the app,
     * followed by a tools group.
     */
    public GpxExportAdapter(Context context) {
        this.context = context;
        groupItems = buildExportGroups();
        // toArray fills the presized array in the map's key order, which fixes each group's
        // position.
        groupNames = new String[groupItems.size()];
        groupNames = groupItems.keySet().toArray(groupNames);
        selectedGroups = new ArrayList<Integer>();
        selectedChildren = new HashMap<String, List<Integer>>();
    }

    /**
     * Import mode: groups and parsed data come from the handler, so child positions index the
     * parser's lists.
     */
    public GpxExportAdapter(Context context, GpxImportHandler handler) {
        this.context = context;
        groupItems = handler.getSections();
        navigationData = handler.getParser();
        groupNames = new String[groupItems.size()];
        groupNames = groupItems.keySet().toArray(groupNames);
        selectedGroups = new ArrayList<Integer>();
        selectedChildren = new HashMap<String, List<Integer>>();
    }

    /**
     * Gives names shaped like raltero-yyyyMMdd_HHmmss.gpx. Locale.US keeps the digits ASCII on
     * any device locale. The resolution is one second, so two exports within the same second get
     * the same name.
     */
    private String newGpxFileName() {
        String strDateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "raltero-" + strDateTime + ".gpx";
    }

    /**
     * Returns true when any group is picked whole or any child list is non-empty; empty child
     * lists can remain after deselection, so map size alone is not enough.
     */
    private boolean hasSelection() {
        if (selectedGroups.size() > 0)
            return true;

        for (Map.Entry<String, List<Integer>> entry : selectedChildren.entrySet()) {
            if (entry.getValue().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selection holds positions in the app's mark list, matching the order buildExportGroups
     * listed them; each position yields one wpt element with lat and lon attributes and a name
     * child, so [0, 2] gives elements for the first and third marks.
     */
    private List<Element> buildWaypointElements(List<Integer> selection) {
        List<Element> result = new ArrayList<Element>();

        List<Mark> markList = RalteRoApplication.getInstance().getMarks().getMarkList();
        for (int i = 0; i < selection.size(); i++) {
            GpxBuilder gpxMark = new GpxBuilder("wpt");
            Mark mark = markList.get(selection.get(i));
            gpxMark.addAttribute("lat", "" + mark.getLat());
            gpxMark.addAttribute("lon", "" + mark.getLon());
            gpxMark.addTextElement("name", mark.getName());
            result.add(gpxMark.getRoot());
        }
        return result;
    }

    /**
     * Each selected route becomes an rte element with its name followed by one rtept per waypoint
     * in stored order; a waypoint without a name still gets an empty name element.
     */
    private List<Element> buildRouteElements(List<Integer> selection) {
        List<Element> result = new ArrayList<Element>();

        List<Route> routeList = RalteRoApplication.getInstance().getRoutes().getRouteList();
        for (int i = 0; i < selection.size(); i++) {
            GpxBuilder gpxRoute = new GpxBuilder("rte");
            Route route = routeList.get(selection.get(i));

            gpxRoute.addTextElement("name", route.getName());
            for (RouteWayPoint wpt : route.getWpts()) {
                GpxBuilder gpxRoutePoint = new GpxBuilder("rtept");
                gpxRoutePoint.addAttribute("lat", "" + wpt.getLat());
                gpxRoutePoint.addAttribute("lon", "" + wpt.getLon());
                if (wpt.getName() == null)
                    gpxRoutePoint.addElement("name");
                else
                    gpxRoutePoint.addTextElement("name", wpt.getName());
                gpxRoute.importElement(gpxRoutePoint.getRoot());
            }
            result.add(gpxRoute.getRoot());
        }
        return result;
    }

    /**
     * Unlike marks and routes, a track position is resolved through the displayed track labels,
     * and the full track is then loaded by that name from trackStore.
     */
    private List<Element> buildTrackElements(List<Integer> selection) {
        List<Element> result = new ArrayList<Element>();

        List<String> trackList = groupItems.get(context.getString(R.string.gpx__lbl__tracks));
        for (int i = 0; i < selection.size(); i++) {
            GpxBuilder gpxTrack = new GpxBuilder("trk");
            Track track = trackStore.getTrackByName(trackList.get(selection.get(i)));
            gpxTrack.addTextElement("name", track.getName());
            // All positions go into a single trkseg; each trkpt gets an empty time element.
            GpxBuilder trackSegment = new GpxBuilder("trkseg");
            List<TrackPosition> positions = track.getTrackPositions();
            for (TrackPosition position : positions) {
                GpxBuilder gpxTrackPosition = new GpxBuilder("trkpt");
                gpxTrackPosition.addAttribute("lat", "" + position.getLat());
                gpxTrackPosition.addAttribute("lon", "" + position.getLon());
                gpxTrackPosition.addElement("time");
                trackSegment.importElement(gpxTrackPosition.getRoot());
            }
            gpxTrack.importElement(trackSegment.getRoot());
            result.add(gpxTrack.getRoot());
        }
        return result;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupItems.get(groupNames[groupPosition]).get(childPosition);
    }

    /**
     * Every child and group id is 0, consistent with hasStableIds returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Rows labelled save, mail or other use the action layout and leave selectBox null; all other
     * rows use the checkbox layout, and a fresh view is inflated on every call rather than reusing
     * convertView.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String child = (String) getChild(groupPosition, childPosition);
        View ret;

        if (convertView == null
                || child.equals(context.getString(R.string.gpx__lbl__save))
                || child.equals(context.getString(R.string.gpx__lbl__mail))
                || child.equals(context.getString(R.string.gpx__lbl__other))) {

            currentHolder = new RowHolder();
            if (child.equals(context.getString(R.string.gpx__lbl__save))
                    || child.equals(context.getString(R.string.gpx__lbl__mail))
                    || child.equals(context.getString(R.string.gpx__lbl__other))) {
                ret = LayoutInflater.from(context).inflate(R.layout.row_gpx_export, null);
            } else {
                ret = LayoutInflater.from(context).inflate(R.layout.row_gpx, null);
                currentHolder.selectBox = (CheckBox)ret.findViewById(R.id.select);
            }
            currentHolder.nameView = (TextView)ret.findViewById(R.id.name);
            ret.setTag(currentHolder);
        } else {
            ret = LayoutInflater.from(context).inflate(R.layout.row_gpx, null);
            currentHolder = new RowHolder();
            currentHolder.nameView = (TextView)ret.findViewById(R.id.name);
            currentHolder.selectBox = (CheckBox)ret.findViewById(R.id.select);
            ret.setTag(currentHolder);
        }

        currentHolder.nameView.setText(child);

        // A non-zero light state paints the label black; freshly inflated rows start with the
        // layout's own background otherwise.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state()!=0 ){
            currentHolder.nameView.setBackgroundColor(Color.BLACK);
        }

        // Checkbox wiring applies only to rows outside the last group that have a checkbox; every
        // other row gets the adapter itself as click listener so onClick can run the export
        // action.
        if ((getGroupCount() - 1 != groupPosition) && (currentHolder.selectBox != null)) {
            // A whole-group pick shows every child checked, regardless of what selectedChildren
            // holds.
            if (selectedGroups.contains(groupPosition)) {
                currentHolder.selectBox.setChecked(true);
            } else {
                currentHolder.selectBox.setChecked(false);
                if (selectedChildren.get(groupNames[groupPosition]) != null
                        && selectedChildren.get(groupNames[groupPosition]).contains(childPosition))
                    currentHolder.selectBox.setChecked(true);
            }
            // The checkbox passes its new state so a click can select or deselect, while tapping
            // the label can only select.
            currentHolder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    setChildSelected(groupPosition, childPosition, checked);
                }
            });
            currentHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setChildSelected(groupPosition, childPosition, true);
                }
            });
        } else {
            ret.setOnClickListener(this);
        }
        return ret;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupItems.get(groupNames[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupNames.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * The last group gets the export header layout without a select-all box; the layout is chosen
     * only when convertView is null.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (getGroupCount() - 1 == groupPosition)
                convertView = LayoutInflater.from(context).inflate(R.layout.row_group_name_export, null);
            else
                convertView = LayoutInflater.from(context).inflate(R.layout.row_group_name, null);
        }

        TextView groupName = (TextView)convertView.findViewById(R.id.group_name);
        groupName.setText((String) getGroup(groupPosition));

        if (getGroupCount() - 1 != groupPosition) {
            CheckBox groupSelect = (CheckBox)convertView.findViewById(R.id.select_all);
            if (selectedGroups.contains(groupPosition)) {
                groupSelect.setChecked(true);
            } else {
                groupSelect.setChecked(false);
            }
            // Checking adds the group position; unchecking removes both the whole-group entry and
            // any partial child list, leaving the group fully unselected, and the redraw updates
            // the child checkboxes.
            groupSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();

                    if (checked) {
                        selectedGroups.add(groupPosition);
                    } else {
                        selectedGroups.remove((Integer)groupPosition);
                        selectedChildren.remove(getGroup(groupPosition));
                    }
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //--------------------------------------------------------------------------------------------------
    // Entry point for exporting or saving the selection
    @Override
    public void onClick(View v) {
        // Only TextView clicks are handled, because the action is chosen by comparing the view's
        // text with the localized action labels.
        if (v instanceof TextView) {
            if (!hasSelection()) {
                showToast(context.getString(R.string.gpx__lbl__noitemselected));
            } else {
                String exportType = ((TextView)v).getText().toString();
                // The same name is used to write the temp file and to locate it for the intent, so
                // the file is written before the intent points at it.
                String newFname = newGpxFileName();
                if (exportType.equals(context.getString(R.string.gpx__lbl__other))) {
                    saveGpxFile(newFname);
                    shareFile(newFname);
                } else if (exportType.equals(context.getString(R.string.gpx__lbl__mail))) {
                    saveGpxFile(newFname);
                    shareByMail(newFname);
                } else if (exportType.equals(context.getString(R.string.gpx__lbl__save))) {
                    showToast(context.getString(R.string.gpx__lbl__itemsaving));
                    saveSelected();
                }
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * LinkedHashMap keeps insertion order marks, routes, tracks, tools, which fixes group
     * positions; empty mark or route groups are skipped, shifting later positions, and tools is
     * always added last so the last-group checks find the actions.
     */
    private Map<String, List<String>> buildExportGroups() {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();

        List<String> markList = new ArrayList<String>();
        List<Mark> list = RalteRoApplication.getInstance().getMarks().getMarkList();
        for (Mark mark : list) {
            markList.add(mark.getName());
        }
        if (markList.size() > 0) {
            result.put(context.getString(R.string.gpx__lbl__marks), markList);
        }

        List<String> routeList = new ArrayList<String>();
        List<Route> routes = RalteRoApplication.getInstance().getRoutes().getRouteList();
        for (Route route : routes) {
            routeList.add(route.getName());
        }
        if (routeList.size() > 0) {
            result.put(context.getString(R.string.gpx__lbl__routes), routeList);
        }

        // The tracks group is added whenever the stored name list is non-null, even if it is
        // empty.
        if (trackStore.getAllTrackNames() != null)
            result.put(context.getString(R.string.gpx__lbl__tracks), trackStore.getAllTrackNames());

        List<String> tools = new ArrayList<String>();
        tools.add(context.getString(R.string.gpx__lbl__mail));
        tools.add(context.getString(R.string.gpx__lbl__other));
        result.put(context.getString(R.string.settings__lbl__tools_export), tools);

        return result;
    }

    /**
     * With three children and none picked, selecting 0 and 1 stores [0, 1]; selecting 2 brings the
     * size to 3, so the group moves to selectedGroups and its child list is dropped. Deselecting 1
     * from a whole group then removes the group entry and stores [0, 2].
     */
    private void setChildSelected(int groupPosition, int childPosition, boolean isSelected) {
        List<Integer> childList = selectedChildren.get(getGroup(groupPosition));

        if (isSelected) {
            //select child and add to parent list
            if (childList == null) {
                childList = new ArrayList<Integer>();
            }
            // Keeping positions unique lets the size comparison below mean that every child is
            // selected.
            if (!childList.contains(childPosition)) {
                childList.add(childPosition);
            }
            selectedChildren.put((String)getGroup(groupPosition), childList);

            if (childList.size() == getChildrenCount(groupPosition)) {
                if (!selectedGroups.contains(groupPosition)) {
                    selectedGroups.add(groupPosition);
                }
                selectedChildren.remove(getGroup(groupPosition));
            }
        } else {
            //deselect child
            if (selectedGroups.contains(groupPosition)) {
                selectedGroups.remove((Integer)groupPosition);
                // Rebuilds the list of the other children so that deselecting one child of a whole
                // group keeps the rest selected.
                childList = new ArrayList<Integer>();
                boolean changed = false;
                for (int i = 0; i < getChildrenCount(groupPosition); i++) {
                    if (childPosition != i) {
                        childList.add(i);
                    }
                    changed = true;
                }
                if (changed) {
                    selectedChildren.put((String)getGroup(groupPosition), childList);
                }
            }
            if (childList != null) {
                // Removes by value; when the list was just rebuilt it no longer holds this
                // position and the call changes nothing.
                selectedChildren.get(getGroup(groupPosition)).remove((Integer)childPosition);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Groups picked whole are expanded to every child position; a group's partial list is used
     * only when that group was not already exported whole, so no item is written twice. Elements
     * follow whole groups in selection order, then partial marks, routes and tracks.
     */
    private GpxBuilder buildGpxDocument() {
        GpxBuilder gpx = new GpxBuilder("gpx");
        gpx.addAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
        gpx.addAttribute("version", "1.1");
        gpx.addAttribute("creator", "Raltero Android");

        boolean marksSaved = false;
        boolean routesSaved = false;
        boolean tracksSaved = false;

        for (int i = 0; i < selectedGroups.size(); i++) {
            List<Integer> childList = new ArrayList<Integer>();

            String currentGroup = (String)getGroup(selectedGroups.get(i));
            for (int j = 0; j < groupItems.get(currentGroup).size(); j++) {
                childList.add(j);
            }

            // The group is identified by its localized label, so only the three known labels
            // produce elements and the tools group is ignored.
            if (currentGroup.equals(context.getString(R.string.gpx__lbl__marks))) {
                gpx.importElements(buildWaypointElements(childList));
                marksSaved = true;
            } else if (currentGroup.equals(context.getString(R.string.gpx__lbl__routes))) {
                gpx.importElements(buildRouteElements(childList));
                routesSaved = true;
            } else if (currentGroup.equals(context.getString(R.string.gpx__lbl__tracks))) {
                gpx.importElements(buildTrackElements(childList));
                tracksSaved = true;
            }
        }

        if (!marksSaved) {
            List<Integer> childList = selectedChildren.get(context.getString(R.string.gpx__lbl__marks));
            if (childList != null)
                gpx.importElements(buildWaypointElements(childList));
        }
        if (!routesSaved) {
            List<Integer> childList = selectedChildren.get(context.getString(R.string.gpx__lbl__routes));
            if (childList != null)
                gpx.importElements(buildRouteElements(childList));
        }
        if (!tracksSaved) {
            List<Integer> childList = selectedChildren.get(context.getString(R.string.gpx__lbl__tracks));
            if (childList != null)
                gpx.importElements(buildTrackElements(childList));
        }
        return gpx;
    }

    /**
     * The share methods build the file path from getTempChartsPath plus the same name, so this
     * write must land in that directory.
     */
    private void saveGpxFile(String fileName) {
        GpxBuilder gpx = buildGpxDocument();
        ResourceManager.getInstance().writeTempFile(fileName, gpx.toString());
    }

    /**
     * Mirrors buildGpxDocument's selection walk, but the done flags only stop a partial list being
     * used after a whole-group save, while the saved flags record whether any item was actually
     * new; the completion toast appears only in that case.
     */
    private void saveSelected() {
        boolean marksDone = false;
        boolean routesDone = false;
        boolean tracksDone = false;
        boolean marksSaved = false;
        boolean routesSaved = false;
        boolean tracksSaved = false;

        for (int i = 0; i < selectedGroups.size(); i++) {
            List<Integer> childList = new ArrayList<Integer>();

            String currentGroup = (String)getGroup(selectedGroups.get(i));
            for (int j = 0; j < groupItems.get(currentGroup).size(); j++) {
                childList.add(j);
            }

            if (currentGroup.equals(context.getString(R.string.gpx__lbl__marks))) {
                marksSaved = saveMarks(childList);
                marksDone = true;
            } else if (currentGroup.equals(context.getString(R.string.gpx__lbl__routes))) {
                routesSaved = saveRoutes(childList);
                routesDone = true;
            }
            else if (currentGroup.equals(context.getString(R.string.gpx__lbl__tracks))) {
                tracksSaved = saveTracks(childList);
                tracksDone = true;
            }
        }

        if (!marksDone) {
            List<Integer> childList = selectedChildren.get(context.getString(R.string.gpx__lbl__marks));
            if (childList != null) {
                marksSaved = saveMarks(childList);
            }
        }
        if (!routesDone) {
            List<Integer> childList = selectedChildren.get(context.getString(R.string.gpx__lbl__routes));
            if (childList != null) {
                routesSaved = saveRoutes(childList);
            }
        }
        if (!tracksDone) {
            List<Integer> childList = selectedChildren.get(context.getString(R.string.gpx__lbl__tracks));
            if (childList != null) {
                tracksSaved = saveTracks(childList);
            }
        }

        if (marksSaved || routesSaved || tracksSaved) {
            showToast(context.getString(R.string.app__toast_savecomplete));
        }
    }

    /**
     * Each position indexes the parser's track list; existing tracks are skipped with a toast
     * naming them, and the result becomes true once any track is inserted, so [0, 1] with track 0
     * already stored still returns true.
     */
    private boolean saveTracks(List<Integer> list) {
        boolean saved = false;

        List<Track> tracks = navigationData.getTracks();

        for (int j : list) {
            boolean isExistance = isTrackDuplicate(tracks.get(j));
            if (!isExistance) {
                trackStore.insertTrack(tracks.get(j));
            }
            else {
                showToast(tracks.get(j).getName() + " " + context.getString(R.string.app__toast_isexistance));
            }

            if (saved || !isExistance) {
                saved = true;
            }
        }
        return saved;
    }

    private boolean saveRoutes(List<Integer> list) {
        boolean saved = false;

        List<Route> routes = navigationData.getRoutes();
        Route route;

        for (int j : list) {
            route = routes.get(j);
            boolean isExistance = isRouteDuplicate(route);
            if (!isExistance) {
                // A fresh id from the application replaces the parsed one before the route is
                // added.
                route.setId(RalteRoApplication.getInstance().nextRouteId());
                RalteRoApplication.getInstance().addRoute(route, true, true);
            }
            else {
                showToast(route.getName() + " " + context.getString(R.string.app__toast_isexistance));
            }

            if (saved || !isExistance) {
                saved = true;
            }
        }
        return saved;
    }

    private boolean saveMarks(List<Integer> list) {
        boolean saved = false;

        List<Mark> marks = navigationData.getMarks();
        Mark mark;

        for (int j : list) {
            mark = marks.get(j);
            boolean isExistance = isMarkDuplicate(mark);
            if (!isExistance) {
                // A fresh id from the application replaces the parsed one before the mark is
                // added.
                mark.setId(RalteRoApplication.getInstance().nextMarkId());
                RalteRoApplication.getInstance().addMark(mark);
            }
            else {
                showToast(mark.getName() + " " + context.getString(R.string.app__toast_isexistance));
            }

            if (saved || !isExistance) {
                saved = true;
            }
        }
        return saved;
    }

    /**
     * A mark counts as a duplicate only when a stored mark has exactly equal latitude and
     * longitude doubles and an equal name, so a tiny coordinate difference makes it new.
     */
    private boolean isMarkDuplicate(Mark mark) {
        List<Mark> marks = RalteRoApplication.getInstance().getMarks().getMarkList();
        if (marks == null)
            return false;

        boolean result = false;
        for (Mark mrk : marks) {
            if (mrk.getLat() == mark.getLat()
                    && mrk.getLon() == mark.getLon()
                    && mrk.getName().equals(mark.getName())
                    ) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A route is a duplicate only when a stored route has the same name, the same waypoint count
     * and, position by position, equal waypoint names (null-tolerant through TextUtils.equals) and
     * exactly equal coordinates; the first mismatch moves on to the next stored route. Routes with
     * zero waypoints never match because the inner loop does not run.
     */
    private boolean isRouteDuplicate(Route route) {
        List<Route> routes = RalteRoApplication.getInstance().getRoutes().getRouteList();
        if (routes == null || routes.size() == 0)
            return false;
        List<RouteWayPoint> waypoints = route.getWpts();

        for (Route rte : routes) {
            List<RouteWayPoint> waypoints_stored = rte.getWpts();
            // first check the name
            if (rte.getName().equals(route.getName())) {
                if (waypoints_stored.size() != waypoints.size()) {
                    continue;
                }

                for (int i = 0; i < waypoints_stored.size(); i++) {
                    RouteWayPoint wpt_stored = waypoints_stored.get(i);
                    RouteWayPoint wpt = waypoints.get(i);

                    if (!TextUtils.equals(wpt_stored.getName(), wpt.getName()) || wpt_stored.getLat() != wpt.getLat() || wpt_stored.getLon() != wpt.getLon()) {
                        break;
                    }

                    if (i == waypoints_stored.size() - 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Loads each stored track by name and applies the same rule as routes, except that only
     * coordinates are compared per position; an empty track never matches.
     */
    private boolean isTrackDuplicate(Track track) {
        List<String> track_names = trackStore.getAllTrackNames();
        if (track_names == null || track_names.size() == 0)
            return false;
        List<TrackPosition> positions = track.getTrackPositions();

        for (String name : track_names) {
            Track trk = trackStore.getTrackByName(name);
            List<TrackPosition> positions_stored = trk.getTrackPositions();
            // first check the name
            if (trk.getName().equals(track.getName())) {
                if (positions_stored.size() != positions.size()) {
                    continue;
                }

                for (int i = 0; i < positions_stored.size(); i++) {
                    TrackPosition position_stored = positions_stored.get(i);
                    TrackPosition position = positions.get(i);

                    if (position_stored.getLat() != position.getLat()
                            || position_stored.getLon() != position.getLon()
                            ) {
                        break;
                    }

                    if (i == positions_stored.size() - 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The FileProvider authority is the package name plus .provider, which must match the provider
     * declared for the app; the user then picks a receiving app from a chooser.
     */
    public void shareFile(String fileName) {
        File tempFile = new File(ResourceManager.getInstance().getTempChartsPath()+fileName);
        Uri tempFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()
                + ".provider", tempFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        intent.putExtra(Intent.EXTRA_STREAM, tempFileUri);
        intent.setType("plain/text");
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.gpx__lbl__chooser_chooseClient)));
    }

    /**
     * The mailto selector restricts resolution to mail apps while the ACTION_SEND intent carries
     * the subject and attachment; the grant flags let the chosen app open the content URI.
     */
    private void shareByMail(String tempFileName) {
        Intent intentMailTo = new Intent(Intent.ACTION_SENDTO);
        intentMailTo.setData(Uri.parse("mailto:"));

        Intent intentMail = new Intent(Intent.ACTION_SEND);
        intentMail.putExtra(Intent.EXTRA_SUBJECT, "Raltero GPX file");
        intentMail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentMail.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intentMail.setSelector(intentMailTo);

        File tempFile = new File(ResourceManager.getInstance().getTempChartsPath() + tempFileName);
        Uri tempFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()
                + ".provider", tempFile);
        intentMail.putExtra(Intent.EXTRA_STREAM, tempFileUri);
        context.startActivity(intentMail);
    }
}
