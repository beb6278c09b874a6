/*
 * encode appends the big-endian CRC32 of the text's UTF-8 bytes and then Base64-encodes the result
 * without line breaks. decode undoes those steps and checks both the exact Base64 form and the
 * checksum before it returns the text. Both methods use the one crc helper, so the checksum covers
 * the same bytes on each side.
 */
package com.tutk.P2PCam264.DELUX;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Reversible encoding of the login values that the preferences store: the text's UTF-8 bytes
 * followed by their CRC32, in Base64. decode takes back only what encode wrote; for any other
 * text (including "" and null) it gives null.
 */
public class MultiEncryptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        if (text == null)
            return null;
        byte[] data = text.getBytes(UTF8);
        byte[] out = new byte[data.length + 4];
        System.arraycopy(data, 0, out, 0, data.length);
        long crc = crc(data, data.length);
        for (int i = 0; i < 4; i++)
            out[data.length + i] = (byte) (crc >>> (24 - 8 * i));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decode(String text) {
        if (text == null)
            return null;
        byte[] data;
        try {
            data = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // only the exact form that encode writes is accepted
        if (data.length < 4 || !Base64.encodeToString(data, Base64.NO_WRAP).equals(text))
            return null;
        // n is the length of the text; the last four bytes must equal the CRC recomputed over the
        // first n bytes.
        int n = data.length - 4;
        long crc = crc(data, n);
        for (int i = 0; i < 4; i++) {
            if (data[n + i] != (byte) (crc >>> (24 - 8 * i)))
                return null;
        }
        return new String(data, 0, n, UTF8);
    }

    private static long crc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return crc.getValue();
    }
}
