/*
 * One end-to-end test in which a thread plays the second device: it accepts TCP connections on
 * loopback, answers the RouteInfo and RouteCancel commands, and puts what it receives on a queue.
 * The test turns on the pro send switch, restarts the app, and sends UDP announcements until the
 * app has connected to the announced address. It then adds and activates a route, parses the GPX
 * that arrived, deactivates the route and expects a cancel. Every wait is bounded, so a silent app
 * fails the test instead of hanging it.
 */
package com.raltero.android;

import static com.raltero.android.AisTest.activate;
import static com.raltero.android.AisTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Switch;

import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/** Job 26: the active route goes as GPX over TCP to a second device found by its announcement. */
@RunWith(RobolectricTestRunner.class)
public class SendRouteTest {
    @Test(timeout = 120000)
    public void activeRouteIsSentToTheSlaveAndDeactivationCancelsIt() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the socket listens only on loopback, with a
        // backlog of 5.
        try (ServerSocket slave = new ServerSocket(0, 5, loopback); DatagramSocket announcer = new DatagramSocket()) {
            // Handles one command per connection: it reads the first line, replies, and for
            // RouteInfo also reads the single line of GPX that follows.
            Thread listener = new Thread(() -> {
                while (true) {
                    try (Socket s = slave.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                        String command = in.readLine();
                        if ("RouteInfo".equals(command)) {
                            out.println("RouteInfo_ready");
                            received.add(in.readLine());
                        } else if ("RouteCancel".equals(command)) {
                            out.println("RouteCancel_ok");
                            received.add(command);
                        }
                    } catch (Exception e) {
                        // accept throws once the try block closes the server socket, which ends
                        // the thread; any other failure ends it as well.
                        return;
                    }
                }
            });
            // As a daemon, the thread never keeps the JVM alive after the test.
            listener.setDaemon(true);
            listener.start();

            ActivityController<MainActivity> c = AisTest.launch();
            activate("com.raltero.pro");
            c.get().findViewById(R.id.toolbar_setting).performClick();
            // The click must leave the switch on before the restart.
            assertTrue(((Switch) click(c.get(), R.id.pro_send_switch)).isChecked());
            Device.restart(c);
            c = AisTest.launch(); // the app starts listening for the slave's announcement
            MainActivity main = c.get();
            try {
                // The announcement names the address and port of the loopback server, ending in a
                // semicolon.
                byte[] hello = ("127.0.0.1:" + slave.getLocalPort() + ";").getBytes(StandardCharsets.US_ASCII);
                byte[] noise = "hello".getBytes(StandardCharsets.US_ASCII);
                // The app has 10 s in total to connect; each round sends both datagrams again and
                // settles for 100 ms.
                long end = System.currentTimeMillis() + 10000;
                Socket probe;
                while ((probe = main.getSocket()) == null) {
                    if (System.currentTimeMillis() > end) fail("the app did not learn the slave's address");
                    // Another sender's datagram on the group first: it is passed over.
                    announcer.send(new DatagramPacket(noise, noise.length, loopback, 6210));
                    announcer.send(new DatagramPacket(hello, hello.length, loopback, 6210));
                    Device.settle(100);
                }
                // Closing it makes the listener's readLine return null, so neither branch matches
                // and the thread goes back to accept.
                probe.close();

                Route route = new Route();
                route.setName("To Vaxholm");
                route.setWpts(new ArrayList<>());
                route.getWpts().add(waypoint("Start", 59.32, 18.17));
                route.getWpts().add(waypoint("Vaxholm", 59.40, 18.35));
                RalteRoApplication.getInstance().addRoute(route, false, false);
                // Activation needs a position fix, so one is given close to the first waypoint.
                main.onLocationChanged(ChartHand.fix(59.31, 18.16));
                RalteRoApplication.getInstance().showRoutes();
                click(main, R.id.route_activate);
                // poll returns null after 10 s without a route, and the assertion below reports
                // that.
                String gpx = received.poll(10, TimeUnit.SECONDS);
                assertNotNull("no route at the slave", gpx);
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                assertEquals("gpx", root.getTagName());
                // The first child of rte is expected to hold the route name; that works because
                // the GPX arrives on one line, with no whitespace node before it.
                assertEquals("To Vaxholm", root.getElementsByTagName("rte").item(0).getFirstChild().getTextContent());
                NodeList points = root.getElementsByTagName("rtept");
                assertEquals(2, points.getLength());
                // The coordinates are written without trailing zeros, so 59.40 arrives as "59.4".
                assertEquals("59.4", ((Element) points.item(1)).getAttribute("lat"));
                assertEquals("18.35", ((Element) points.item(1)).getAttribute("lon"));
                assertEquals("Vaxholm", points.item(1).getTextContent());

                click(main, R.id.route_deactivate);
                assertEquals("RouteCancel", received.poll(10, TimeUnit.SECONDS));
            } finally {
                // The activity is torn down even when an assertion fails, before the sockets are
                // closed.
                c.pause().stop().destroy();
            }
        }
    }

    static RouteWayPoint waypoint(String name, double lat, double lon) {
        RouteWayPoint w = new RouteWayPoint();
        w.setName(name);
        w.setLat(lat);
        w.setLon(lon);
        return w;
    }
}
