package net.torravo.home.rustyhama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    @Test
    public void savePairingStoresWhatHaClientReads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SessionStore.hasPairedDevice(context));

        JSONObject config = new JSONObject().put("tabs", new JSONArray());
        assertTrue(SessionStore.savePairing(context, "https://ha.test:8123", "tablet1", "secret",
                "", "127.0.0.1", true, config, 4));
        assertTrue(SessionStore.hasPairedDevice(context));

        SharedPreferences prefs = SessionStore.getPrefs(context);
        assertEquals("https://ha.test:8123", prefs.getString("ha_url", ""));
        assertEquals("127.0.0.1", prefs.getString("ha_connect_host", ""));
        assertTrue(prefs.getBoolean("ha_ignore_ssl", false));
        assertEquals(config.toString(), prefs.getString("last_known_config", ""));
        HaClient client = new HaClient(context, prefs, null);
        assertEquals("RustyHAMA tablet1.secret", client.deviceAuthorization());
    }
}
