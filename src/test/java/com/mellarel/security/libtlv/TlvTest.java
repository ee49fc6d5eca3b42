/*
 * Builds, serializes and parses TLV trees through a resolver that maps 0x0D01 to NAME and 0x1D01
 * to GROUP and leaves every other tag unnamed. One round trip holds an unnamed child, a 300-byte
 * value and an empty value. Other cases cover lookups of absent children, reads past a short
 * value, and truncated or overlong buffers.
 */
package com.mellarel.security.libtlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The TLV layout: UINT16 LE tag and length, bit 0x1000 constructed; unknown tags kept; malformed buffers refused. */
public class TlvTest {
    private static final Tlv.TagResolver<String> TAGS = new Tlv.TagResolver<String>() {
        @Override
        public String resolve(int tagNumber) {
            return tagNumber == 0x0D01 ? "NAME" : tagNumber == 0x1D01 ? "GROUP" : null;
        }
    };

    @Test
    public void constructedTlvRoundTripsWithUnknownTagsAndLongValues() {
        final byte[] longValue = new byte[300];
        // The group length is the sum of its children: 4+1, 4+300 and 4+0 bytes make 313, written
        // little-endian as 0x39 0x01.
        final byte[] bytes = Tlv.constructed(0x1D01, "GROUP", Arrays.asList(
                Tlv.primitive(0x0ABC, (String) null, new byte[]{7}),
                Tlv.primitive(0x0D01, "NAME", longValue),
                Tlv.primitive(0x0D01, "NAME", new byte[0]))).serialize();
        // Only the first 13 bytes are checked: the group header, the whole unnamed child, and the
        // NAME header, whose length 0x012C is 300.
        assertArrayEquals(new byte[]{0x01, 0x1D, 0x39, 0x01, (byte) 0xBC, 0x0A, 0x01, 0x00, 7, 0x01, 0x0D, 0x2C, 0x01},
                Arrays.copyOf(bytes, 13));

        final Tlv<String> parsed = Tlv.parse(bytes, TAGS);
        assertEquals("GROUP", parsed.getTag());
        assertEquals(3, parsed.getChildren().size());
        assertNull(parsed.getChildren().get(0).getTag());
        // The unnamed child serializes back byte for byte.
        assertArrayEquals(new byte[]{(byte) 0xBC, 0x0A, 0x01, 0x00, 7}, parsed.getChildren().get(0).serialize());
        // get returns the first NAME child, which is the 300-byte one.
        assertEquals(300, parsed.get("NAME").getValue().length);
        assertTrue(parsed.getChildren().get(2).isEmpty());
        assertArrayEquals(bytes, parsed.serialize());
    }

    @Test
    public void absentChildIsEmptyAndShortValueGivesNoByte() {
        final Tlv<String> parsed = Tlv.parse(new byte[]{0x01, 0x1D, 0x05, 0x00, 0x01, 0x0D, 0x01, 0x00, 9}, TAGS);
        // getInt8 reads one byte at an offset and gives null past the end of the value.
        assertEquals(Byte.valueOf((byte) 9), parsed.get("NAME").getInt8(0));
        assertNull(parsed.get("NAME").getInt8(1));
        // A missing child comes back as an empty TLV, not null, so its getters can still be called
        // and give null or zero bytes.
        assertTrue(parsed.get("OTHER").isEmpty());
        assertNull(parsed.get("OTHER").getValue());
        assertNull(parsed.get("OTHER").getInt8(0));
        assertEquals(0, parsed.get("OTHER").serialize().length);
        assertNull(parsed.get("NAME").getChildren());
        // A constructed tag with length zero parses with no child list.
        final Tlv<String> emptyGroup = Tlv.parse(new byte[]{0x01, 0x1D, 0x00, 0x00}, TAGS);
        assertNull(emptyGroup.getChildren());
        assertTrue(emptyGroup.isEmpty());
    }

    @Test
    public void malformedBuffersDoNotParse() {
        // Three bytes cannot hold the four-byte header.
        assertNull(Tlv.parse(new byte[]{0x01, 0x0D, 0x01}, TAGS));
        // The declared length is 2, but only one value byte follows.
        assertNull(Tlv.parse(new byte[]{0x01, 0x0D, 0x02, 0x00, 1}, TAGS));
        // A trailing byte after the declared value also fails.
        assertNull(Tlv.parse(new byte[]{0x01, 0x0D, 0x01, 0x00, 1, 2}, TAGS));
        // The group's three value bytes hold an incomplete child header.
        assertNull(Tlv.parse(new byte[]{0x01, 0x1D, 0x03, 0x00, 0x01, 0x0D, 0x05}, TAGS));
        assertNull(Tlv.parse(new byte[0], TAGS));
    }
}
