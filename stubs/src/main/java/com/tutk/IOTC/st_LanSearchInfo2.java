// Camera SDK replacement (com.tutk.IOTC): one device that answered the LAN search.
package com.tutk.IOTC;

public class st_LanSearchInfo2 {
	public byte[] UID;
	public byte[] DeviceName;

	st_LanSearchInfo2(byte[] uid, byte[] deviceName) {
		UID = uid;
		DeviceName = deviceName;
	}
}
