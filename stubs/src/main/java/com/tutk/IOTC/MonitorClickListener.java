// Camera SDK replacement (com.tutk.IOTC): taps on a monitor.
package com.tutk.IOTC;

public interface MonitorClickListener {
	void OnClick();

	void ReturnScaleLevel(float level);
}
