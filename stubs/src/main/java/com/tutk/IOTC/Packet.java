// Camera SDK replacement (com.tutk.IOTC, outside code that can't be had): little-endian readers
// and writers for the IO control structs.
package com.tutk.IOTC;

public class Packet {
	public static int byteArrayToInt_Little(byte[] b) {
		return byteArrayToInt_Little(b, 0);
	}

	public static int byteArrayToInt_Little(byte[] b, int from) {
		return (b[from] & 0xff) | (b[from + 1] & 0xff) << 8 | (b[from + 2] & 0xff) << 16 | (b[from + 3] & 0xff) << 24;
	}

	public static long byteArrayToLong_Little(byte[] b, int from) {
		return (byteArrayToInt_Little(b, from) & 0xffffffffL) | (long) byteArrayToInt_Little(b, from + 4) << 32;
	}

	static void intToByteArray_Little(int value, byte[] b, int at) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (value >>> (8 * i));
	}
}
