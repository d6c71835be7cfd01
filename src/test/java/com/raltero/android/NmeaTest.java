/*
 * Runs the app against NMEA sources on the loopback interface: a TCP server (Source) and a UDP
 * sender thread push generated sentences. The tests switch connections on through the own vessel
 * panel and check position, speed, heading, depth, AIS targets and connection status. rmc, vdm and
 * nmea build the sentences with valid checksums. addConnection, openSetting and openRow walk the
 * settings screens, while topBar, status and icon read what is shown. Each test resets the NMEA
 * connections before destroying the activity, and a TCP source closes only after that.
 */
package com.raltero.android;

import static com.raltero.android.AisTest.activate;
import static com.raltero.android.AisTest.click;
import static com.raltero.android.AisTest.tap;
import static com.raltero.android.ChartHand.drawer;
import static com.raltero.android.ChartHand.text;
import static com.raltero.android.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.fragment.VesselInfoFragment;
import com.raltero.android.model.NmeaSetting;
import com.raltero.android.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 8: NMEA 0183 / AIS input over TCP and UDP, connection status and the status timer. */
@RunWith(RobolectricTestRunner.class)
public class NmeaTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test(timeout = 120000)
    public void tcpSourceGivesPositionHeadingDepthAndAisTargets() throws Exception {
        try (Source source = new Source(false, rmc(59.5, 18.5), nmea('$', "HEHDT,123.4,T"),
                vdm(265099001, 59.51, 18.51), nmea('$', "SDDPT,12.3,0.0"))) {
            ActivityController<MainActivity> c = AisTest.launch();
            MainActivity main = c.get();
            try {
                RalteRoApplication.getInstance().showCurrentPosition(); // unpaid: NMEA stays off
                assertFalse(((Switch) click(main, R.id.use_nmea)).isChecked());
                assertTrue(drawer(main) instanceof PremiumDetailsFragment);
                assertFalse(RalteRoApplication.getInstance().getSettings().isNmeaOnOff());

                activate("com.raltero.navtools2");
                main.findViewById(R.id.toolbar_setting).performClick();
                // Turning on the heading and depth instruments makes the top bar show the HDT and
                // DBT values the asserts compare.
                click(main, R.id.display_instrument);
                click(main, R.id.instruments_heading_data);
                click(main, R.id.instruments_dbt_data);
                NmeaSetting setting = addConnection(main, R.id.nmea_type_tcp, source.port(),
                        R.id.use_pos_data, R.id.use_heading_data, R.id.use_dbt_data, R.id.use_ais_data);
                // The wait ends only once both the position and the depth sentence have been
                // applied; the source sends them together in one burst every 100 ms.
                waitFor("NMEA position", 10000, () -> main.getLocation() != null && topBar(main, R.id.instrument_other_dbt).equals("12.3m"));
                assertEquals(59.5, main.getLocation().getLatitude(), 1e-6);
                assertEquals(18.5, main.getLocation().getLongitude(), 1e-6);
                // The RMC speed is 5.5 knots. Dividing by 1.94384449 knots per metre per second
                // gives about 2.829 m/s, the unit Location uses.
                assertEquals(5.5 / 1.94384449, main.getLocation().getSpeed(), 1e-3);
                assertEquals("59.50000N   018.50000E", topBar(main, R.id.instrument_gps_header));
                assertEquals("123°", topBar(main, R.id.instrument_gps_hdt));

                tap(main, 59.51, 18.51); // the AIS target of the stream is on the chart
                assertTrue(drawer(main) instanceof VesselInfoFragment);
                assertEquals("265099001", text(drawer(main), R.id.mmsi));

                openSetting(main, setting);
                assertEquals("Status: " + main.getString(R.string.settings_nmea__lbl__state_connected), status(main));
            } finally {
                main.resetNmeaConnections();
                c.pause().stop().destroy();
            }
        }
    }

    @Test(timeout = 120000)
    public void udpSourceShowsConnectedAndStaysOnAfterRefreshNavigation() throws Exception {
        // Binds and closes a socket on port 0 only to learn a free UDP port for the app to listen
        // on.
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
            port = probe.getLocalPort();
        }
        final int udpPort = port;
        AtomicInteger sent = new AtomicInteger();
        // Sends one RMC sentence every 100 ms, each 1e-4 degree further north, until sent becomes
        // negative.
        Thread sender = new Thread(() -> {
            try (DatagramSocket out = new DatagramSocket()) {
                while (sent.get() >= 0) {
                    byte[] b = (rmc(59.5 + sent.incrementAndGet() * 1e-4, 18.5) + "\r\n").getBytes();
                    out.send(new DatagramPacket(b, b.length, LOOPBACK, udpPort));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // test over
            }
        });
        sender.start();
        ActivityController<MainActivity> c = AisTest.launch();
        MainActivity main = c.get();
        try {
            activate("com.raltero.navtools2");
            NmeaSetting setting = addConnection(main, R.id.nmea_type_udp, udpPort, R.id.use_pos_data);
            waitFor("UDP position", 10000, () -> main.getLocation() != null);
            openSetting(main, setting);
            assertEquals("Status: " + main.getString(R.string.settings_nmea__lbl__state_connected), status(main));

            // a display setting runs refreshNavigation: the connection that was on is on again
            main.findViewById(R.id.toolbar_setting).performClick();
            click(main, R.id.display_ais);
            click(main, R.id.ais_target_name);
            double lat = main.getLocation().getLatitude();
            // Each packet adds 1e-4 degree, so passing 2.5e-4 takes at least three more fixes
            // after the refresh. That shows the UDP connection was opened again.
            waitFor("positions after the refresh", 5000, () -> main.getLocation().getLatitude() > lat + 2.5e-4);
        } finally {
            // A value of -1 could be incremented back to 0 by a send already past the check, which
            // would keep the loop going. -1000000 stays negative.
            sent.set(-1000000);
            main.resetNmeaConnections();
            c.pause().stop().destroy();
        }
    }

    @Test(timeout = 120000)
    public void statusTimerRestartsOnlyTheStaleSourceAndRowsShowTheirOwnState() throws Exception {
        // depth sends DPT every 100 ms as long as the connection is open. gps, with once set,
        // sends one RMC and then keeps the connection open but silent.
        try (Source depth = new Source(false, nmea('$', "SDDPT,4.2,0.0"));
             Source gps = new Source(true, rmc(59.5, 18.5))) {
            ActivityController<MainActivity> c = AisTest.launch();
            MainActivity main = c.get();
            try {
                activate("com.raltero.navtools2");
                addConnection(main, R.id.nmea_type_tcp, depth.port(), R.id.use_dbt_data);
                addConnection(main, R.id.nmea_type_tcp, gps.port(), R.id.use_pos_data);
                // Port 0 makes addConnection skip its final use_nmea click.
                addConnection(main, R.id.nmea_type_udp, 0); // added, never switched on

                RalteRoApplication.getInstance().showCurrentPosition();
                click(main, R.id.own_vessel_nmea_connections);
                ListView list = ((ListFragment) drawer(main)).getListView();
                View row = list.getAdapter().getView(0, null, list);
                assertEquals(R.drawable.ic_gps_fixed_black_24dp, icon(row));
                // Passing the first row back as the recycled view checks that the adapter resets
                // the icon for a connection that is not running.
                row = list.getAdapter().getView(2, row, list); // the row recycled for the third one
                assertEquals(R.drawable.ic_gps_not_fixed_black_24dp, icon(row));

                // the depth source keeps sending; the position source went silent after one fix
                Device.settle(1500);
                // The accept counts are taken after the first connections have settled, so any
                // later increase means a reconnect.
                int depthConnects = depth.accepts.get();
                int gpsConnects = gps.accepts.get();
                waitFor("reconnect of the stale source", 15000, () -> gps.accepts.get() > gpsConnects);
                Device.settle(1000);
                assertEquals(depthConnects, depth.accepts.get());
            } finally {
                main.resetNmeaConnections();
                c.pause().stop().destroy();
            }
        }
    }

    /** Own vessel -> NMEA on -> connections -> add (type) -> the new one: host, port, data, save, connect. */
    static NmeaSetting addConnection(MainActivity main, int type, int port, int... data) {
        // Opens the own vessel panel, where use_nmea lives. The switch is clicked only when it is
        // off, so adding a second connection does not turn NMEA off.
        RalteRoApplication.getInstance().showCurrentPosition();
        if (!((Switch) drawer(main).getView().findViewById(R.id.use_nmea)).isChecked()) {
            click(main, R.id.use_nmea);
        }
        click(main, R.id.own_vessel_nmea_connections);
        click(main, R.id.add_button);
        // The popup from the add button is not clicked through the UI. Instead its listener is
        // called directly with the menu item whose id is the connection type.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(type));
        List<NmeaSetting> settings = RalteRoApplication.getInstance().getSettings().getNmeaSettingList();
        // The new connection is the last entry in the settings list, and its index selects its
        // row.
        NmeaSetting setting = settings.get(settings.size() - 1);
        openRow(main, settings.indexOf(setting));
        ((EditText) drawer(main).getView().findViewById(R.id.host)).setText("127.0.0.1");
        ((EditText) drawer(main).getView().findViewById(R.id.port)).setText(String.valueOf(port));
        for (int id : data) {
            click(main, id);
        }
        click(main, R.id.save_nmea);
        // After saving, a positive port gets one more use_nmea click; with port 0 the connection
        // is left as saved.
        if (port > 0) {
            click(main, R.id.use_nmea);
        }
        return setting;
    }

    /**
     * Finds the stored connection's row by its index in the settings list, so the equals of
     * NmeaSetting decides the match.
     */
    static void openSetting(MainActivity main, NmeaSetting setting) {
        RalteRoApplication.getInstance().showCurrentPosition();
        click(main, R.id.own_vessel_nmea_connections);
        openRow(main, RalteRoApplication.getInstance().getSettings().getNmeaSettingList().indexOf(setting));
    }

    /**
     * Builds the row view at the position from the adapter and clicks its info icon. Then it lets
     * the device settle 100 ms so the drawer shows the detail fragment.
     */
    static void openRow(MainActivity main, int position) {
        ListView list = ((ListFragment) drawer(main)).getListView();
        list.getAdapter().getView(position, null, list).findViewById(R.id.imageView_info).performClick();
        Device.settle(100);
    }

    static String status(MainActivity main) {
        return text(drawer(main), R.id.connection_status);
    }

    static String topBar(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Reads the view's private mBackgroundResource field by reflection, so the test can compare
     * the drawable resource id the row set as the icon background.
     */
    static int icon(View row) {
        return ReflectionHelpers.getField(row.findViewById(R.id.imageView_info), "mBackgroundResource");
    }

    /**
     * Builds a GPRMC sentence with a fixed time, status A, 5.5 knots and a fixed course. Positions
     * are whole degrees followed by minutes, so 59.5 gives "5930.0000" and 18.5 gives
     * "01830.0000". The hemispheres are always N and E.
     */
    static String rmc(double lat, double lon) {
        return nmea('$', String.format(Locale.ROOT, "GPRMC,120000.00,A,%02d%07.4f,N,%03d%07.4f,E,5.5,84.4,010124,,,A",
                (int) lat, (lat % 1) * 60, (int) lon, (lon % 1) * 60));
    }

    /**
     * The checksum is the XOR of every body character, written as two upper-case hex digits after
     * '*'. For example, body "AB" gives 0x41 ^ 0x42 = 0x03 and the sentence "$AB*03".
     */
    static String nmea(char start, String body) {
        int sum = 0;
        for (char ch : body.toCharArray()) sum ^= ch;
        return String.format("%c%s*%02X", start, body, sum);
    }

    /** AIS message 1 (position report class A) of a vessel under way at 5.5 kn, 90 degrees. */
    static String vdm(int mmsi, double lat, double lon) {
        StringBuilder bits = new StringBuilder();
        // Each pair is a value and its width in bits. The widths add up to 168, a whole number of
        // 28 six-bit characters. Longitude and latitude are multiplied by 600000 and rounded, so
        // 59.51 becomes 35706000.
        int[][] fields = {{1, 6}, {0, 2}, {mmsi, 30}, {0, 4}, {128, 8}, {55, 10}, {1, 1},
                {(int) Math.round(lon * 600000), 28}, {(int) Math.round(lat * 600000), 27}, {900, 12}, {90, 9},
                {30, 6}, {0, 2}, {0, 3}, {0, 1}, {0, 19}};
        // Appends each value's bits most significant first, building a string of '0' and '1'
        // characters.
        for (int[] f : fields) for (int i = f[1] - 1; i >= 0; i--) bits.append((f[0] >> i) & 1);
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 6) {
            int v = Integer.parseInt(bits.substring(i, i + 6), 2);
            // Maps each six-bit value to a payload character: 0 to 39 become '0' to 'W' (v + 48),
            // and 40 to 63 become '`' to 'w' (v + 56).
            payload.append((char) (v < 40 ? v + 48 : v + 56));
        }
        // The AIS sentence starts with '!' instead of '$'. The trailing 0 is the fill-bit count,
        // which is zero because 168 bits divide evenly into six.
        return nmea('!', "AIVDM,1,1,,A," + payload + ",0");
    }

    /** An NMEA source on 127.0.0.1: every connection gets the lines every 100 ms, or once and then silence. */
    static final class Source implements AutoCloseable {
        /**
         * Port 0 lets the system choose a free port, which port() reads back.
         */
        final ServerSocket server = new ServerSocket(0, 10, LOOPBACK);
        /**
         * Counts accepted connections; the status timer test compares this count to detect a
         * reconnect.
         */
        final AtomicInteger accepts = new AtomicInteger();
        volatile boolean open = true;

        Source(boolean once, String... lines) throws IOException {
            // The accept loop runs as a daemon thread and hands each connection to its own feeding
            // thread. Closing the server makes accept throw, which ends the loop.
            Thread t = new Thread(() -> {
                while (open) {
                    try {
                        Socket socket = server.accept();
                        accepts.incrementAndGet();
                        new Thread(() -> feed(socket, once, lines)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /**
         * Sends all lines and waits 100 ms. This repeats until the source closes or the writer
         * reports an error; with once set it stops after the first round. It then holds the socket
         * open without writing until close, so a once source looks connected but silent rather
         * than disconnected.
         */
        void feed(Socket socket, boolean once, String[] lines) {
            try (Socket s = socket; PrintWriter w = new PrintWriter(s.getOutputStream())) {
                do {
                    for (String l : lines) w.print(l + "\r\n");
                    w.flush();
                    Thread.sleep(100);
                } while (open && !once && !w.checkError());
                while (open) Thread.sleep(100);
            } catch (Exception e) {
                // closed
            }
        }

        int port() {
            return server.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            open = false;
            server.close();
        }
    }
}
