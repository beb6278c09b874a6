// Camera SDK replacement (com.tutk.IOTC): what a monitor tells its screen.
package com.tutk.IOTC;

public interface MediaCodecListener {
	/** The monitor's decoder can't be used; the screen switches to the software monitor. */
	void Unavailable();

	/** The first frame is on the monitor. */
	void monitorIsReady();

	void zoomSurface(float scale);
}
