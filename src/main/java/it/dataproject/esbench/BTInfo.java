/*
 * Holds a remote device's name and address as two mutable strings, set by the constructor and
 * changed through the setters.
 */
package it.dataproject.esbench;

/**
 * Dispositivo remoto scelto dall'utente: nome e indirizzo.
 */
public class BTInfo {
	private String deviceName;
	private String deviceAddress;

	/**
	 * Neither value is checked, so either may be null or empty.
	 */
	public BTInfo(String deviceName, String deviceAddress) {
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
}
