/*
 * A thread that connects over TCP to host:port, passes each text line it reads to the line
 * listener, and reports connection state as text to the status listener. run loops while running:
 * it resolves the host, connects, sets a 2 s read timeout and reads lines until none has arrived
 * for over 2 s, then closes and reconnects. An exception stops the loop for good; a failed connect
 * reports failure and waits 4 s first. closeConnection, called from another thread, clears running
 * and drops both listeners. isDataFresh reports whether a line arrived within the last 3 s.
 */
package com.raltero.android.util;

import android.util.Log;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * Tcp client to connect to WiFi NMEA source
 *
 */
public class NmeaTcpClient extends Thread {

    private BufferedReader reader;
    private PrintWriter writer;
    private String host;
    private String port;
    /**
     * closeConnection sets this to null from another thread, so run checks it before each
     * delivery.
     */
    private NmeaConnection.NmeaLineListener listener = null;
    private NmeaConnection.NmeaSentenceListener statusListener = null;
    private boolean running = false;

    private String lastSentence;
    /**
     * Epoch milliseconds of the last delivered line. It starts at 0, so isDataFresh is false until
     * the first line arrives.
     */
    long lastDataTime;

    public NmeaTcpClient(NmeaConnection.NmeaLineListener listener, NmeaConnection.NmeaSentenceListener statusListener, String host, String port) {
        this.listener = listener;
        this.statusListener = statusListener;
        this.host = host;
        this.port = port;
        // Set here, not in run, so a closeConnection before the thread runs is not undone.
        running = true;
        // The priority works out to 5 + 3 = 8.
        setPriority(Thread.NORM_PRIORITY + 3);
    }

    public void setStatusListener(NmeaConnection.NmeaSentenceListener statusListener) {
        this.statusListener = statusListener;
    }

    public void closeConnection() {
        running = false; //stops run method

        // Closing the PrintWriter closes the socket's output stream, and with it the socket.
        if (writer != null) {
            writer.flush();
            writer.close();
        }

        if (statusListener != null) {
            // The final state text goes out before the listener is dropped, so later reports from
            // run reach no one.
            statusListener.onSentence(RalteRoApplication.getInstance().getString(R.string.settings_nmea__lbl__state_not_connected));
            statusListener = null;
        }

        listener = null;
        reader = null;
        writer = null;

        lastSentence = null;
        
        // Persists the current settings object unchanged.
        Settings settings = RalteRoApplication.getInstance().getSettings();
        RalteRoApplication.getInstance().saveSettings(settings);

    }

    public void run() {
    	    	
        // A single settings object is fetched once and saved again at each state change below.
        Settings settings = RalteRoApplication.getInstance().getSettings();

        while (running) {
            try {
                // The host is resolved again on every reconnect pass.
                InetAddress serverAddr = InetAddress.getByName(host);

                Log.e("TCP Client", "C: Connecting...");

                if (statusListener != null) statusListener.onSentence(RalteRoApplication.getInstance().getString(R.string.settings_nmea__lbl__state_connecting));

                // A non-numeric port throws NumberFormatException, which the outer catch reports
                // as failed, and the thread stops.
                Socket socket = new Socket(serverAddr, Integer.parseInt(port));
                // A silent source makes readLine give up after 2 s, so the silence check runs.
                socket.setSoTimeout(2000);
                if (statusListener != null) statusListener.onSentence(RalteRoApplication.getInstance().getString(R.string.settings_nmea__lbl__state_connected));
                
                RalteRoApplication.getInstance().saveSettings(settings);

                try {
                    // Autoflush is on, so each println is sent at once.
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    long currentTime;

                    // The silence timer starts at connect time, so a source that never sends
                    // anything is dropped about 2 s after connecting.
                    currentTime = new Date().getTime();
                    while (running) {
                        // readLine() waits at most the socket's 2 s timeout, then gives null like
                        // the end of the stream, where the loop spins until the silence check.
                        try {
                            lastSentence = reader.readLine();
                        } catch (SocketTimeoutException e) {
                            lastSentence = null;
                        }
                        // A line read after the listener has been cleared is discarded and does
                        // not reset the silence timer.
                        if (lastSentence != null && listener != null) {
                        	currentTime = new Date().getTime();
                        	lastDataTime = currentTime;
                        	listener.onSentence(lastSentence);
                        }

                        // Example: the last line arrives at t=10000 ms; reads then time out, and
                        // once the clock passes 12000 ms the loop breaks and the outer loop
                        // reconnects while running holds.
                        if (new Date().getTime() - currentTime > 2000) {//check data
                            break;
                        }
                    }

                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }

                    reader = null;
                    writer = null;

                } catch (Exception e) {
                    if (statusListener != null) statusListener.onSentence(RalteRoApplication.getInstance().getString(R.string.settings_nmea__lbl__state_no_data));
                    RalteRoApplication.getInstance().saveSettings(settings);
                    Log.e("TCP", "S: Error", e);

                    // Any stream failure ends the thread rather than reconnecting.
                    running = false;
                    Thread.currentThread().interrupt();

                } finally {
                    socket.close();
                }

            } catch (Exception e) {
                if (statusListener != null) statusListener.onSentence(RalteRoApplication.getInstance().getString(R.string.settings_nmea__lbl__state_failed));

                try {
                    Thread.sleep(4000); // wait 4 seconds before giving up

                } catch (InterruptedException f) {
                    Log.e("TCP", "C: Error", f);
                }

                Log.e("TCP", "C: Error", e);
                running = false;
                Thread.currentThread().interrupt();

            }
        }
    }

    public Boolean isDataFresh() {
        if (new Date().getTime() - lastDataTime > 3000) {//check data
            return false;
        }
        return true;
    }
    
}
