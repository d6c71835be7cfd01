/*
 * Plain bean for one NMEA connection, carried by Java serialisation and compared by id only. No
 * field is transient, so every non-static field is written with the object, including connected
 * and the credentials.
 */
package com.raltero.android.model;

import java.io.Serializable;

/**
 * One NMEA source (TCP or UDP), stored as JSON in Settings and passed to its fragment as a
 * Serializable. equals and hashCode compare the id only, so a serialised copy matches the listed
 * setting. type is null in data saved before types existed.
 */
public class NmeaSetting implements Serializable {

	/**
	 * Kept at 1 so that copies serialised earlier still load while the set of fields stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Serialisation stores an enum by its constant name, so renaming TCP or UDP breaks the reading
	 * of saved settings.
	 */
	public enum NMEA_TYPE { TCP, UDP }

	private int id;
	private String name;
	private String hostname;
	/**
	 * The port is kept as text; turning it into a number is left to whoever connects.
	 */
	private String port;
	private String username;
	private String password;
	/**
	 * May be null, and a switch on a null enum throws NullPointerException, so callers must check
	 * for a missing type first.
	 */
	private NMEA_TYPE type;
	/**
	 * A serialised copy carries the connection state as it was when the copy was made.
	 */
	private boolean connected;
	private boolean usePositionData;
	private boolean useAisData;
	private boolean useHeadingData;
	private boolean useSoundingsData;
	private boolean useVDOData;

	public NmeaSetting() {

	}

	public String getHostname() {
		return hostname;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getPort() {
		return port;
	}

	public NMEA_TYPE getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isUseAisData() {
		return useAisData;
	}

	public boolean isUseHeadingData() {
		return useHeadingData;
	}

	public boolean isUsePositionData() {
		return usePositionData;
	}

	public boolean isUseSoundingsData() {
		return useSoundingsData;
	}

	public boolean isUseVDOData() {
		return useVDOData;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setType(NMEA_TYPE type) {
		this.type = type;
	}

	public void setUseAisData(boolean useAisData) {
		this.useAisData = useAisData;
	}

	public void setUseHeadingData(boolean useHeadingData) {
		this.useHeadingData = useHeadingData;
	}

	public void setUsePositionData(boolean usePositionData) {
		this.usePositionData = usePositionData;
	}

	public void setUseSoundingsData(boolean useSoundingsData) {
		this.useSoundingsData = useSoundingsData;
	}

	public void setUseVDOData(boolean useVDOData) {
		this.useVDOData = useVDOData;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof NmeaSetting)) return false;
		// Settings with the same id are equal even when host, port or flags differ; settings whose
		// id was never set all share id 0.
		return id == ((NmeaSetting) o).id;
	}

	@Override
	public int hashCode() {
		// The hash is the id, which keeps it consistent with equals.
		return id;
	}

}
