// Camera SDK replacement (com.tutk.IOTC): IO control types and the request structs, packed
// little-endian. The camera stand-in (standin.CameraStandIn) reads and answers the same layouts.
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_SETRECORD_REQ = 784;
	public static final int IOTYPE_USER_IPCAM_SETRECORD_RESP = 785;
	public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 786;
	public static final int IOTYPE_USER_IPCAM_GETRECORD_RESP = 787;
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 804;
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 805;
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 806;
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 807;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 808;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 809;
	public static final int IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ = 810;
	public static final int IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_RESP = 811;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 818;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 832;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 833;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 834;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;
	public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ = 880;
	public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP = 881;
	public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ = 882;
	public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP = 883;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 896;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP = 897;
	public static final int IOTYPE_USER_IPCAM_GETTIMEZONE_REQ = 928;
	public static final int IOTYPE_USER_IPCAM_GETTIMEZONE_RESP = 929;
	public static final int IOTYPE_USER_IPCAM_SETTIMEZONE_REQ = 930;
	public static final int IOTYPE_USER_IPCAM_SETTIMEZONE_RESP = 931;
	/** Sent by the camera on its own: STimeDay at 0, UTC seconds at 8, channel at 12, event type at 16. */
	public static final int IOTYPE_USER_IPCAM_EVENT_REPORT = 8191;

	/** Commands of the cloud-recording server's 65538 request, echoed at offset 0 of its 65539 reply. */
	public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0;
	public static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
	public static final int AVIOCTRL_RECORD_PLAY_END = 7;
	public static final int AVIOCTRL_RECORD_PLAY_START = 16;

	static byte[] ints(int size, int... values) {
		byte[] b = new byte[size];
		for (int i = 0; i < values.length; i++)
			Packet.intToByteArray_Little(values[i], b, 4 * i);
		return b;
	}

	static void put(byte[] dst, int at, byte[] src, int max) {
		if (src != null)
			System.arraycopy(src, 0, dst, at, Math.min(src.length, max));
	}

	static byte[] utf8(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	/** Date and time of an event: year (2 bytes), month, day, week day, hour, minute, second, in UTC. */
	public static class STimeDay {
		public int year;
		public int month;
		public int day;
		public int wday;
		public int hour;
		public int minute;
		public int second;

		public STimeDay(byte[] data) {
			year = (data[0] & 0xff) | (data[1] & 0xff) << 8;
			month = data[2];
			day = data[3];
			wday = data[4];
			hour = data[5];
			minute = data[6];
			second = data[7];
		}

		public byte[] toByteArray() {
			return new byte[] { (byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) wday, (byte) hour,
					(byte) minute, (byte) second };
		}

		/** The time in this device's time zone, "yyyy/MM/dd HH:mm:ss". */
		public String getLocalTime() {
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			utc.clear();
			utc.set(year, month - 1, day, hour, minute, second);
			Calendar local = Calendar.getInstance();
			local.setTimeInMillis(utc.getTimeInMillis());
			return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", local.get(Calendar.YEAR),
					local.get(Calendar.MONTH) + 1, local.get(Calendar.DAY_OF_MONTH), local.get(Calendar.HOUR_OF_DAY),
					local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
		}
	}

	/** One access point of the 833 list: 32-byte SSID, then signal, mode, enctype and status bytes. */
	public static class SWifiAp {
		public byte[] ssid;
		public byte signal;
		public byte mode;
		public byte enctype;
		public byte status;

		public SWifiAp(byte[] ssid, byte signal, byte mode, byte enctype, byte status) {
			this.ssid = ssid;
			this.signal = signal;
			this.mode = mode;
			this.enctype = enctype;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}

	/** bias, standard bias, permanently, time zone index (at 12). */
	public static class SMsgAVIoctrlTimeZone {
		public static byte[] parseContent() {
			return new byte[16];
		}

		public static byte[] parseContent(int index) {
			return ints(16, 0, 0, 1, index);
		}
	}

	public static class SMsgAVIoctrlGetRecordReq {
		public static byte[] parseContent(int channel) {
			return ints(8, channel);
		}
	}

	public static class SMsgAVIoctrlSetRecordReq {
		public static byte[] parseContent(int channel, int mode) {
			return ints(12, channel, mode);
		}
	}

	public static class SMsgAVIoctrlGetMotionDetectReq {
		public static byte[] parseContent(int channel) {
			return ints(8, channel);
		}
	}

	public static class SMsgAVIoctrlSetMotionDetectReq {
		public static byte[] parseContent(int channel, int sensitivity) {
			return ints(8, channel, sensitivity);
		}
	}

	/** old password (32 bytes), new password (32 bytes). */
	public static class SMsgAVIoctrlSetPasswdReq {
		public static byte[] parseContent(String oldPwd, String newPwd) {
			byte[] b = new byte[64];
			put(b, 0, utf8(oldPwd), 31);
			put(b, 32, utf8(newPwd), 31);
			return b;
		}
	}

	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** ssid (32 bytes), password (32 bytes), mode, enctype. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] b = new byte[68];
			put(b, 0, ssid, 32);
			put(b, 32, password, 32);
			b[64] = mode;
			b[65] = enctype;
			return b;
		}
	}

	public static class SMsgAVIoctrlFormatExtStorageReq {
		public static byte[] parseContent(int storage) {
			return ints(8, storage);
		}
	}

	public static class SMsgAVIoctrlGetVideoModeReq {
		public static byte[] parseContent(int channel) {
			return ints(8, channel);
		}
	}

	/** channel, mode byte at 4: 0 normal, 1 flip, 2 mirror, 3 both. */
	public static class SMsgAVIoctrlSetVideoModeReq {
		public static byte[] parseContent(int channel, byte mode) {
			byte[] b = ints(8, channel);
			b[4] = mode;
			return b;
		}
	}

	/** 65536 to the cloud-recording server: camera UID (32 bytes), channel, event type. */
	public static class SMsgAVIoctrlSetVSaaSPlaybackReq {
		public static byte[] parseContent(String uid, int channel, int eventType) {
			byte[] b = new byte[40];
			put(b, 0, utf8(uid), 32);
			Packet.intToByteArray_Little(channel, b, 32);
			Packet.intToByteArray_Little(eventType, b, 36);
			return b;
		}
	}

	/** 65538 to the cloud-recording server: command, parameter, event time (STimeDay at 8). */
	public static class SMsgAVIoctrlVSaaSPlayRecordReq {
		public static byte[] parseContent(int command, STimeDay time, int param) {
			byte[] b = ints(16, command, param);
			put(b, 8, time.toByteArray(), 8);
			return b;
		}
	}
}
