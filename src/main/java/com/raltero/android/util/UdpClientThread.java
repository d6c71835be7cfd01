/*
 * Receives UDP datagrams on a background thread, hands each one as a string to a line listener,
 * and tells a status listener when it is connecting, connected and not connected. The constructor
 * arms the running flag. run binds the socket and blocks in a receive loop. stopClient clears the
 * flag and closes the socket, which breaks the blocked receive. The socket, the flag and both
 * listeners are shared between the receiving thread and the caller of stopClient.
 */
package com.raltero.android.util;

import android.util.Log;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;

import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class UdpClientThread extends Thread {
    private NmeaConnection.NmeaLineListener listener = null;
    private NmeaConnection.NmeaSentenceListener statusCallback = null;
    private boolean running = false;
    private String host;
    private String port;
    DatagramSocket socket = null;
    /**
     * Wall-clock time of the last datagram handed to a listener; it starts at zero, so isReceiving
     * is false until the first one arrives.
     */
    long lastReceiveTime;
    private PrintWriter writer;

    public UdpClientThread(NmeaConnection.NmeaLineListener listener, NmeaConnection.NmeaSentenceListener statusCallback, String host, String port) {
        this.listener = listener;
        this.statusCallback = statusCallback;
        this.host = host;
        this.port = port;
        // Set here, not in run, so a stopClient before the thread runs is not undone.
        running = true;
        // NORM_PRIORITY is 5, so the thread runs at priority 8.
        this.setPriority(Thread.NORM_PRIORITY + 3);
    }

    public void setStatusCallback(NmeaConnection.NmeaSentenceListener statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * Both listeners are cleared, so a datagram still received after the stop is not delivered;
     * the current settings are then saved.
     */
    public void stopClient() {
        running = false;
        if (socket != null) {
            // Closed first: disconnect waits for a receive that is blocked on this socket.
            socket.close();
            socket.disconnect();
        }
        if (writer != null) {
            writer.flush();
            writer.close();
        }
        if (statusCallback != null) {
            statusCallback.onSentence(RalteRoApplication.getInstance().getString(R.string.settings_nmea__lbl__state_not_connected));
            statusCallback = null;
        }
        listener = null;
        writer = null;

        Settings settings = RalteRoApplication.getInstance().getSettings();
        RalteRoApplication.getInstance().saveSettings(settings);
    }

    @Override
    public void run() {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        socket = null;
        while (running) {
            try {
                final InetAddress serverAddr = InetAddress.getByName(host);
                Log.e("UdpClientThread", "Connecting...");
                if (statusCallback != null)
                    statusCallback.onSentence(RalteRoApplication.getInstance().getString(R.string.settings_nmea__lbl__state_connecting));
                // This binds rather than connects: the socket listens on the given port of the
                // address resolved from host, and a port that is not a number throws and ends the
                // thread.
                socket = new DatagramSocket(Integer.parseInt(port),serverAddr);
                socket.setBroadcast(true);

                System.out.println("Listen on " + socket.getLocalAddress() + " from " + socket.getInetAddress() + " port " + socket.getBroadcast());

                byte[] buf = new byte[1024];


                // prepare a packet
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                String received;
                if (statusCallback != null)
                    statusCallback.onSentence(RalteRoApplication.getInstance().getString(R.string.settings_nmea__lbl__state_connected));
                RalteRoApplication.getInstance().saveSettings(settings);
                while (running) {
                    socket.receive(packet);
                    // Only the bytes of this datagram are decoded, with the platform default
                    // charset; a datagram longer than the 1024-byte buffer arrives cut to 1024
                    // bytes.
                    received = new String(packet.getData(), 0, packet.getLength());

                    if (listener != null) {
                        lastReceiveTime = (new Date()).getTime();
                        listener.onSentence(received);
                    }
                }
            } catch (Exception e) {
                // Any failure, including the exception receive throws once stopClient closes the
                // socket, clears running, so the outer loop ends instead of trying again.
                Log.e("UdpClientThread", "Error: " + e.getMessage());
                running = false;

            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    public Boolean isReceiving() {
        long currentTime = (new Date()).getTime();
        // Example: a datagram 2500 ms ago gives true, one 3500 ms ago gives false.
        if(currentTime - lastReceiveTime >  3000)
            return false;
        return true;
    }
}
