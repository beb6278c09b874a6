// Camera SDK replacement (com.tutk.IOTC): a view that shows one channel of a Camera.
package com.tutk.IOTC;

public interface IMonitor {
	void attachCamera(Camera camera, int avChannel);

	void deattachCamera();

	void enableDither(boolean dither);

	void setMonitorBackgroundColor(int color);

	void setMediaCodecListener(MediaCodecListener listener);

	void SetOnMonitorClickListener(MonitorClickListener listener);

	void resetCodec();

	void callSurfaceChange();
}
