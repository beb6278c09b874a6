// Camera SDK replacement (com.tutk.IOTC): receives the camera's event reports
// (IOTYPE_USER_IPCAM_EVENT_REPORT data) on the camera's thread.
package com.tutk.IOTC;

public interface EventListener {
	void onEventExecute(Camera camera, byte[] eventData);
}
