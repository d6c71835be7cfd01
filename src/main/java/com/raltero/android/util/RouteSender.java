package com.raltero.android.util;

import android.util.Log;

import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.w3c.dom.Element;

public class RouteSender {

    /**
     * Builds a gpx 'rte' node from a route
     * @param aRoute the route to export
     * @return the 'rte' node
     */
    public static Element buildRouteXml (Route aRoute) {
        // route node
        GpxBuilder rte = new GpxBuilder("rte");
        // routeName
        rte.addTextElement("name", aRoute.getName());

        // Each rtept is built in its own document and deep-copied into the route.
        for (RouteWayPoint p : aRoute.getWpts()) {
            // wpt node
            GpxBuilder wpt = new GpxBuilder("rtept");
            // Double.toString switches to scientific notation below 0.001 in magnitude, so 0.0001
            // is written as "1.0E-4".
            wpt.addAttribute("lat", ((new Double(p.getLat())).toString()));
            wpt.addAttribute("lon", ((new Double(p.getLon())).toString()));
            // wpt name node
            if (p.getName() == null)
                wpt.addElement("name");
            else
                wpt.addTextElement("name", p.getName());

            // add wp to route
            rte.importElement(wpt.getRoot());
        }
        // The element belongs to this builder's document. Callers must import it, as sendRoute
        // does, before appending it elsewhere.
        return rte.getRoot();
    }

    public static void sendRoute(final Route aRoute) {
        // Gpx
        GpxBuilder gpx = new GpxBuilder("gpx");
        gpx.addAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
        gpx.addAttribute("version", "1.1");
        gpx.addAttribute("creator", "Marine Planner Android");
        // add route with its waypoints to gpx
        gpx.importElement(buildRouteXml(aRoute));

        // One line without a declaration, which lets println below send the whole document as a
        // single line.
        final String xml = gpx.toXmlString();
        Log.i("XmlUtils", "xml size="+xml.length());
        Log.i("XmlUtils", "xml="+xml);

        // Socket I/O runs off the calling thread, since Android throws
        // NetworkOnMainThreadException for network access on the main thread.
        new Thread(new Runnable() {
            public void run() {
                // The socket is closed on every way out, also when the reply fails.
                try (Socket socket = RalteRoApplication.getInstance().getMainActivity().getSocket()) {
                    if (socket != null) {
                        // Connected, send command
                        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream() ));
                        // Protocol: send "RouteInfo", wait for the line "RouteInfo_ready", then
                        // send the XML line.
                        out.println("RouteInfo");
                        // If the peer closes first, readLine returns null and the resulting
                        // exception is handled by the catch below.
                        if (in.readLine().equals("RouteInfo_ready")) {
                            // ready, send xmlDoc
                            out = new PrintWriter(socket.getOutputStream(), true);
                            out.println(xml);
                        }

                        // The socket is closed after the exchange whether or not the ready reply
                        // arrived.
                        socket.close();
                    }
                } catch (Exception e) {
                    android.util.Log.e("XmlUtil", "Unable to send route to hoc ");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void sendRouteCancel() {
        new Thread(new Runnable() {
            public void run() {
                // The socket is closed on every way out, also when the reply fails.
                try (Socket socket = RalteRoApplication.getInstance().getMainActivity().getSocket()) {
                    if (socket != null) {
                        // Connected, send command
                        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream() ));
                        out.println("RouteCancel");
                        // The reply is read only to wait for it; nothing depends on its content.
                        if (in.readLine().equals("RouteCancel_ok")) {

                        }
                        socket.close();
                    }
                } catch (Exception e) {
                    android.util.Log.e("XmlUtil", "Unable to send route to hoc ");
                    e.printStackTrace();
                }
            }
       }).start();
    }

}
