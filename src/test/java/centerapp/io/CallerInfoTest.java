/*
 * Unit tests of CallerInfo.parse and its two outputs. isVideoCall is true only for the string
 * "true", in any case. A key missing from the push stays null: toJSON leaves it out, while
 * toBundle keeps it as a null entry.
 */
package centerapp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The call data's rules, which every call rests on. */
@RunWith(RobolectricTestRunner.class)
public class CallerInfoTest {
    @Test
    public void onlyTrueInAnyCaseIsAVideoCall() {
        assertTrue(CallerInfo.parse(Map.of("isVideoCall", "TRUE")).isVideoCall());
        // Another truthy-looking string such as "1" gives false, and so does an absent key.
        assertFalse(CallerInfo.parse(Map.of("isVideoCall", "1")).isVideoCall());
        assertFalse(CallerInfo.parse(Map.of()).isVideoCall());
    }

    @Test
    public void missingKeysStayNullAndOnlyTheBundleKeepsThem() throws Exception {
        CallerInfo caller = CallerInfo.parse(Map.of("displayName", "Ana"));
        assertNull(caller.getConnectionID());
        JSONObject json = caller.toJSON();
        assertEquals("Ana", json.getString("displayName"));
        // has is false because a null value put into a JSONObject removes the key.
        assertFalse(json.has("connectionID"));
        Bundle bundle = caller.toBundle();
        assertTrue(bundle.containsKey("connectionID"));
        assertNull(bundle.getString("connectionID"));
    }
}
