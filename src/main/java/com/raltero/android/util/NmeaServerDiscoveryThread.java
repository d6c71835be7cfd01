/*
 * Joins a UDP multicast group, reads announcement datagrams and passes the host and port parsed
 * from each to the main activity's setSocketAddress. Receive and parse errors are logged and the
 * loop keeps listening. A failure to join ends the thread at once.
 */
package com.raltero.android.util;

import android.util.Log;

import com.raltero.android.RalteRoApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Listens on a multicast group for the NMEA server address and connects to it.
 */
public class NmeaServerDiscoveryThread extends Thread{

	/**
	 * Set true when run starts; the receive loop continues while it stays true.
	 */
	private boolean running = false;

	@Override
	public void run() {
		running = true;
        InetAddress nmeaMulticastAddr = null;
        MulticastSocket socket = null;
        try {
        	 nmeaMulticastAddr = InetAddress.getByName("225.1.2.10");
             socket = new MulticastSocket(6210);
             socket.joinGroup(nmeaMulticastAddr);
        } catch (IOException e) {
            Log.e("UdpMulticastThread","Unable to join multicast group for getting raltero pro nmea server addr");
            // The socket can exist when only the join failed, so it is closed before returning.
            if (socket != null) socket.close();
            return;
        }
         
        while (running)
        {
            try {
                // A fresh 1000-byte buffer for each datagram; receive truncates longer datagrams
                // to this size.
                byte[] lmessage = new byte[1000];
                DatagramPacket lpacket = new DatagramPacket(lmessage,
                		lmessage.length);
                socket.receive(lpacket);
                String str = new String(lpacket.getData());
                // Message format: <ip>:<port>;...
                Log.i("UdpMulticastThread", "Received multicast notification msg="+str.split(";")[0]);
                try{
                	// Example: "host:4000;x" gives ip "host" and port 4000. A missing ':' or ';'
                	// makes indexOf return -1 and substring throw, and a non-numeric port makes
                	// parseInt throw. Both land in the catch below, and that datagram is skipped.
                	String ip = str.substring(0, str.indexOf(":"));
                	String portStr = str.substring(str.indexOf(":")+1, str.indexOf(";"));
                	int port = Integer.parseInt(portStr);
                	Log.i("UdpMulticastThread", "Setting ip="+ ip+" port="+port);
                	RalteRoApplication.getInstance().getMainActivity().setSocketAddress(ip, port);
                }
           
                catch(Exception ex)
                {
		                Log.e("UdpMulticastThread", "Unable to convert to ip and port");
                }
            } catch (IOException e) {
                Log.e("UdpMulticastThread", "Unable to receive multicast message");
            }
         
        }
        try {
        	socket.leaveGroup(nmeaMulticastAddr);
        } catch (IOException e) {
            Log.e("UdpMulticastThread","Unable to leave multicast group");
        }
	}
}
