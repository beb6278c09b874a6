// Camera SDK replacement (com.tutk.IOTC): one received video frame as FrameQueue buffers it.
package com.tutk.IOTC;

public class AVFrame {
	public static final int FLAG_IFRAME = 1;
	/** The frames of the camera stand-in are JPEG pictures. */
	public static final int MEDIA_CODEC_VIDEO_MJPEG = 0x4F;

	final int frmNo;
	final int flags;
	final int timeStamp;
	final byte[] frmData;

	AVFrame(int frmNo, int flags, int timeStamp, byte[] frmData) {
		this.frmNo = frmNo;
		this.flags = flags;
		this.timeStamp = timeStamp;
		this.frmData = frmData;
	}

	public boolean isIFrame() {
		return (flags & FLAG_IFRAME) != 0;
	}

	public int getTimeStamp() {
		return timeStamp;
	}
}
