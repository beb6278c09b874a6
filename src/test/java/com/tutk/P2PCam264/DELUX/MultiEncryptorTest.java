/*
 * Checks that MultiEncryptor.decode reverses encode for non-ASCII, plain and empty text, reads the
 * stored DOMAIN_NAME, and returns null for null, empty and any other string that encode did not
 * produce.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import general.VSaaS_JSON_API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiEncryptorTest {
    @Test
    public void decodesOnlyItsOwnEncoding() {
        for (String text : new String[] { "José.Ørsted@mail.example", "Secret123", "" })
            assertEquals(text, MultiEncryptor.decode(MultiEncryptor.encode(text)));
        assertEquals("babycam.example", MultiEncryptor.decode(VSaaS_JSON_API.DOMAIN_NAME));
        String encoded = MultiEncryptor.encode("Secret123");
        // Changing only the first character must be enough for decode to reject the string.
        String altered = (encoded.charAt(0) == 'A' ? 'B' : 'A') + encoded.substring(1);
        for (String foreign : new String[] { null, "", "ann@mail.example", "U2VjcmV0MTIz", altered, encoded + "\n" })
            assertNull(foreign, MultiEncryptor.decode(foreign));
    }
}
