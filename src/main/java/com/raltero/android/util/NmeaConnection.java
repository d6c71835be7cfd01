/*
 * Base for NMEA data connections. It holds the connection's setting and exposes the setting's id.
 * Two connections are equal when their settings match in type, name, hostname, port and connected
 * state; the id is not compared. stop does nothing here and is overridden by subclasses.
 */
package com.raltero.android.util;

import com.raltero.android.model.NmeaSetting;

public class NmeaConnection {

	protected NmeaSetting setting;
	protected NmeaSentenceListener listener;

	public void setSetting(NmeaSetting newSetting){
		this.setting = newSetting;
	}

	public NmeaSetting getSetting(){
		return setting;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof NmeaConnection)) return false;
		NmeaConnection another = (NmeaConnection) o;
		return setting.getType() == another.setting.getType() && setting.getName().equals(another.setting.getName())
				&& setting.getHostname().equals(another.setting.getHostname()) && setting.getPort().equals(another.setting.getPort())
				&& setting.isConnected() == another.setting.isConnected();
	}

	public int getId() {
		return setting.getId();
	}

	public void stop() {

	}

	public interface NmeaLineListener {
		public void onSentence(String sentence);
	}

	public interface NmeaSentenceListener {
		public void onSentence(String sentence);
	}
}
