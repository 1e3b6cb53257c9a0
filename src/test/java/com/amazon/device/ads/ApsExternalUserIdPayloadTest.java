/*
 * Tests ApsExternalUserIdPayload, which is built from two suppliers, one for the id list and one
 * for a JSON block list of sources, and yields a map whose "user" entry holds ext.eids. The tests
 * cover blocked sources, null ids, null suppliers, and missing or malformed block lists.
 */
package com.amazon.device.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.aps.ads.common.ApsExternalUserId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApsExternalUserIdPayloadTest {
    /**
     * Each id gets one uid: "u-" plus its source, atype 1 and ext {"k":"v"}, which gives the exact
     * JSON expected below.
     */
    private static ApsExternalUserId id(String source) {
        return ApsExternalUserId.builder().addSource(source).addUniqueId("u-" + source, 1, Collections.singletonMap("k", "v")).build();
    }

    private static Map<String, Object> payload(String blockList, ApsExternalUserId... ids) {
        // With no ids, Arrays.asList of the empty varargs array gives an empty list.
        return new ApsExternalUserIdPayload(() -> Arrays.asList(ids), () -> blockList).build();
    }

    @Test
    public void buildsTheUserExtensionFromTheIdsThatAreNotBlocked() throws Exception {
        // The null in the middle of the ids is skipped and the blocked source is dropped, so only
        // the last id appears in eids.
        Map<String, Object> built = payload("[\"blocked.com\"]", id("blocked.com"), null, id("liveramp.com"));
        JSONObject user = (JSONObject) built.get("user");
        assertEquals("{\"ext\":{\"eids\":[{\"source\":\"liveramp.com\",\"uids\":[{\"id\":\"u-liveramp.com\",\"atype\":1,"
                + "\"ext\":{\"k\":\"v\"}}]}]}}", user.toString());
    }

    @Test
    public void sendsNothingWhenEveryIdIsBlockedOrThereAreNone() {
        assertTrue(payload("[\"a.com\",\"b.com\"]", id("a.com"), id("b.com")).isEmpty());
        // payload(null) passes a null block list and no ids at all.
        assertTrue(payload(null).isEmpty());
        assertTrue(new ApsExternalUserIdPayload(() -> null, () -> null).build().isEmpty());
    }

    @Test
    public void aMissingOrMalformedBlockListBlocksNothing() {
        // Size 1 means the map holds its single "user" entry, so the id was not filtered out.
        assertEquals(1, payload(null, id("a.com")).size());
        assertEquals(1, payload("not json", id("a.com")).size());
    }

    @Test
    public void anIdWithoutSourceCannotBeBuiltAndNoUidsLeavesTheKeyOut() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new ApsExternalUserId.Builder().build());
        // An id with a source but no unique ids serializes with only "source", with no "uids" key.
        assertEquals("{\"source\":\"a.com\"}", ApsExternalUserId.builder().addSource("a.com").build().toJson().toString());
    }
}
