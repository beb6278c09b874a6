/*
 * Builds fixed-size request payloads. ints writes each int little-endian into consecutive 4-byte
 * slots of a zero-filled buffer. put copies optional byte fields to fixed offsets, cut short so
 * the field's last byte stays zero. Each request class has one static parseContent that gives the
 * bytes passed to Camera.sendIOCtrl.
 */
package com.tutk.P2PCam264.zenrira;

import java.nio.charset.StandardCharsets;

/**
 * The vendor's own IO control requests, packed little-endian as the camera reads them. Replies:
 * 1801 -> 1808 {int result, byte led at 4: 0 on, 1 off}, 1809 -> 1810 {int result}, 1799 -> 1800
 * {int result}, 1811 -> 1812 {int mode}, 1813 -> 1814 {int result}; 1815, 1825 and 1829 are
 * answered with {int result} as 1816, 1826 and 1830. A result of 0 means done.
 */
public class ZenriraIoCtrl {
	public static final int IOTYPE_ZENRIRA_GET_SLEEPMODE_REQ = 1811;
	public static final int IOTYPE_ZENRIRA_GET_SLEEPMODE_RESP = 1812;
	public static final int IOTYPE_ZENRIRA_SET_SLEEPMODE_REQ = 1813;
	public static final int IOTYPE_ZENRIRA_SET_SLEEPMODE_RESP = 1814;

	/**
	 * size may be larger than 4 * values.length, and the rest stays zero. For example, ints(8, 5)
	 * gives 05 00 00 00 00 00 00 00.
	 */
	private static byte[] ints(int size, int... values) {
		byte[] b = new byte[size];
		for (int i = 0; i < values.length; i++)
			for (int k = 0; k < 4; k++)
				b[4 * i + k] = (byte) (values[i] >>> (8 * k));
		return b;
	}

	/**
	 * A null src leaves the field zero, and a longer src is cut to max bytes. For example, a
	 * 40-byte version keeps its first 31 bytes, and byte 35 stays 0.
	 */
	private static void put(byte[] dst, int at, byte[] src, int max) {
		if (src != null)
			System.arraycopy(src, 0, dst, at, Math.min(src.length, max));
	}

	public static class SMsgAVIoctrlGetLedReq {
		public static byte[] parseContent(int channel) {
			return ints(8, channel);
		}
	}

	/** channel, LED byte at 4: 0 on, 1 off. */
	public static class SMsgAVIoctrlSetLedReq {
		public static byte[] parseContent(int channel, byte led) {
			byte[] b = ints(8, channel);
			b[4] = led;
			return b;
		}
	}

	/** channel, firmware version text (32 bytes at 4), download address (256 bytes at 36). */
	public static class SMsgAVIoctrlUpgradeReq {
		public static byte[] parseContent(int channel, byte[] version, byte[] url) {
			byte[] b = ints(292, channel);
			put(b, 4, version, 31);
			put(b, 36, url, 255);
			return b;
		}
	}

	/** channel, UTF-8 name (64 bytes at 4). */
	public static class SMsgAVIoctrlPushDeviceNameReq {
		public static byte[] parseContent(int channel, String name) {
			byte[] b = ints(68, channel);
			// The 63-byte limit counts UTF-8 bytes, not characters.
			put(b, 4, name == null ? null : name.getBytes(StandardCharsets.UTF_8), 63);
			return b;
		}
	}

	/** UTC seconds, offset from UTC in minutes, time zone index, week day byte at 12 (0 = Sunday). */
	public static class SMsgAVIoctrlSetDeviceTimeReq {
		public static byte[] parseContent(int utcSeconds, int offsetMinutes, int timeZoneIndex, byte weekDay) {
			// The three ints fill bytes 0 to 11, the weekday byte follows at 12, and bytes 13 to
			// 15 stay zero.
			byte[] b = ints(16, utcSeconds, offsetMinutes, timeZoneIndex);
			b[12] = weekDay;
			return b;
		}
	}

	public static class SMsgAVIoctrlPlayAudioTipsReq {
		public static byte[] parseContent() {
			// Four zero bytes, since the request carries no fields.
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetSleepModeReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** mode: 0 off, 1 night only, 2 always. */
	public static class SMsgAVIoctrlSetSleepModeReq {
		public static byte[] parseContent(int mode) {
			return ints(4, mode);
		}
	}
}
