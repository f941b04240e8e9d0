/*
 * Round-trips an empty list and a device map through NestedDataCodec.
 */
package com.quarinix.tool.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NestedDataCodecTest {

    @Test
    public void emptyListAndNullValuesEncodeAndDecode() {
        assertEquals(Collections.emptyList(), NestedDataCodec.decodeList(NestedDataCodec.encodeList(Collections.emptyList())));
        Map<String, String> devices = new HashMap<>();
        devices.put("QH01", "3A:00:00:00:00:01");
        // A null value does not survive the round trip: only the QH01 entry comes back.
        devices.put("QH02", null);
        assertEquals(Collections.singletonMap("QH01", "3A:00:00:00:00:01"), NestedDataCodec.decodeMap(NestedDataCodec.encodeMap(devices)));
    }
}
