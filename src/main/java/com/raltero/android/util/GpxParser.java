package com.raltero.android.util;

import com.raltero.android.model.Mark;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Track;
import com.raltero.android.model.TrackPosition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Use this class to load GPX objects from XML file
 *
 */
public class GpxParser {
	/**
	 * Filled once by the constructor; the getters return these lists themselves, not copies.
	 */
	private List<Mark> marks;
	private List<Route> routes;
	private List<Track> tracks;
	
	// Parse stream
	public GpxParser(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		parseDocument(inputStream);
	}
	
	// Parse XML document
    private void parseDocument(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		// Prepare XML
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities where the parser supports switching them off
		try {
			// Both features share one try block, so if the first is rejected the second is not
			// attempted.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		final DocumentBuilder db = dbf.newDocumentBuilder();
		// Get document
		final Document doc = db.parse(inputStream);
		// Get Nodes
		NodeList routeNodes = doc.getElementsByTagName("rte");
		// Tag names match exactly at any depth, so "wpt" does not pick up "rtept" or "trkpt"
		// elements.
		NodeList waypointNodes = doc.getElementsByTagName("wpt");
		NodeList trackNodes = doc.getElementsByTagName("trk");
		// Runtime exceptions from any loader, such as a missing lat or lon or a non-numeric
		// coordinate, propagate out of the constructor.
		loadMarks(waypointNodes);
		loadRoutes(routeNodes);
		loadTracks(trackNodes);
		
	    System.out.println("Root element :" + doc.getDocumentElement().getNodeName());
	} 
	    
    // Load routes from nodes
	private void loadRoutes(NodeList routeNodes) {
		routes = new ArrayList<Route>();
		// Load each route
		for (int i = 0; i < routeNodes.getLength(); i++) {
			Route route = new Route();
			List<RouteWayPoint> wpts = new ArrayList<RouteWayPoint>();
			// The route name is the <name> of <rte> itself; a route without one gets an empty
			// string, like a route point.
			Element routeElement = (Element)routeNodes.item(i);
			// Get the name of the route
			Node routeName = routeElement.getElementsByTagName("name").item(0);
			route.setName((routeName != null && routeName.getParentNode() == routeElement) ? routeName.getTextContent() : "");
			// Load way points
			NodeList wptNodes = routeElement.getElementsByTagName("rtept");
			for (int j = 0; j < wptNodes.getLength(); j++) {
				RouteWayPoint rpt = new RouteWayPoint();
				// Get coordinates
				Node wptNode = wptNodes.item(j);
				// A missing lat or lon attribute gives null here, and non-numeric text makes
				// parseDouble throw NumberFormatException.
				rpt.setLat(Double.parseDouble(wptNode.getAttributes().getNamedItem("lat").getTextContent()));
				rpt.setLon(Double.parseDouble(wptNode.getAttributes().getNamedItem("lon").getTextContent()));
				// Get <name> node
				NodeList rptName = ((Element)wptNode).getElementsByTagName("name");
				// A route point without <name> gets an empty string, as the route name above.
				rpt.setName((rptName.getLength()>0)?rptName.item(0).getTextContent():"");
				// Add to route
				wpts.add(rpt);
			}
			route.setWpts(wpts);
			routes.add(route);
		}	
	}

	// Load tracks from nodes
	private void loadTracks(NodeList trackNodes) {
		tracks = new ArrayList<Track>();
		// Load each track
		for (int i = 0; i < trackNodes.getLength(); i++) {
			Track track = new Track();
			List<TrackPosition> trackPosns = new ArrayList<TrackPosition>();
			Element trackElement = (Element)trackNodes.item(i);
			// Get the name of the track (empty without one, as for a route)
			Node trackName = trackElement.getElementsByTagName("name").item(0);
			track.setName((trackName != null && trackName.getParentNode() == trackElement) ? trackName.getTextContent() : "");
			// Load track positions: the points of every <trkseg>, in order
			NodeList posNodes = trackElement.getElementsByTagName("trkpt");
			for (int j = 0; j < posNodes.getLength(); j++) {
				TrackPosition trackPosn = new TrackPosition();
				// Get coordinates
				Node posNode = posNodes.item(j);
				trackPosn.setLat(Double.parseDouble(posNode.getAttributes().getNamedItem("lat").getTextContent()));
				trackPosn.setLon(Double.parseDouble(posNode.getAttributes().getNamedItem("lon").getTextContent()));
				// Add to track
				trackPosns.add(trackPosn);
			}
			track.setTrackPositions(trackPosns);
			tracks.add(track);
		}	
	}

	// Get names of routes
	public List<String> getRouteNames() {
		List<String> names = new ArrayList<String>();
		for (Route route : routes) {
			names.add(route.getName());
		}
		return names;
	}

	// Get tracks
	public List<Track> getTracks() {
		return tracks;
	}

	// Get names of tracks
	public List<String> getTrackNames() {
		List<String> names = new ArrayList<String>();
		for (Track track: tracks) {
			names.add(track.getName());
		}
		return names;
	}

	// Load marks from nodes
	private void loadMarks(NodeList wptNodes) {
		marks = new ArrayList<Mark>();
		// Load each mark
		for (int i = 0; i < wptNodes.getLength(); i++) {
        	Mark mark = new Mark();
			// Get coordinates
			Node wptNode = wptNodes.item(i);
			mark.setLat(Double.parseDouble(wptNode.getAttributes().getNamedItem("lat").getTextContent()));
			mark.setLon(Double.parseDouble(wptNode.getAttributes().getNamedItem("lon").getTextContent()));
			// Get <name> node
			NodeList mrkName = ((Element)wptNode).getElementsByTagName("name");
			// Marks follow the same rule as route points: no <name> gives an empty string.
			mark.setName((mrkName.getLength()>0)?mrkName.item(0).getTextContent():"");
			// Add to marks
			marks.add(mark);
		}
	}

	// Get marks
	public List<Mark> getMarks() {
		return marks;
	}
	
	// Get mark names
	public List<String> getMarkNames() {
		List<String> names = new ArrayList<String>();
		for (Mark mark : marks){
			names.add(mark.getName());
		}
		return names;
	}

	// Get routes
	public List<Route> getRoutes() {
		return routes;
	}
}
