/*
 * Tests the privacy helpers: the account-deletion payload that EncryptionHelper builds and
 * encrypts, its RFC 7231 date and Base64 helpers, KeyValueStore's SharedPreferences storage, and
 * the SIM and device countries from Location. The payload tests decrypt with a key made by XORing
 * the REST key with the request time formatted as an RFC 7231 date, so building and decrypting
 * must use the same NOW. Robolectric supplies the Android side: a real activity for preferences, a
 * shadow TelephonyManager for the SIM country and configuration qualifiers for the device locale.
 */
package com.calranor.privacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrivacyCoreTest {
    private static final String REST_KEY = "0123456789abcdef";
    /**
     * A time in seconds; the date test shows how it formats.
     */
    private static final long NOW = 1700000000L;

    /**
     * Checks the plain envelope fields gameId and platform, then decodes the Base64 iv and data,
     * decrypts them with the date-derived key and parses the result as JSON; a payload built with
     * another key or time would not give back the expected JSON.
     */
    private static JSONObject decryptedPayload(String body) throws Exception {
        JSONObject bodyObj = new JSONObject(body);
        assertEquals(12, bodyObj.getInt("gameId"));
        assertEquals("Google", bodyObj.getString("platform"));
        // The key depends on the payload's time, so whoever decrypts needs the same NOW that built
        // it.
        String key = EncryptionHelper.XorStrings(REST_KEY, EncryptionHelper.ConvertToRfc7231(NOW));
        return new JSONObject(EncryptionHelper.Decrypt(EncryptionHelper.FromBase64(bodyObj.getString("iv")), key,
                EncryptionHelper.FromBase64(bodyObj.getString("data"))));
    }

    @Test
    public void deleteAccountPayloadDecryptsWithTheDateKey() throws Exception {
        // The seven-argument form carries no game service; the flag true is read back from the
        // payload as "true".
        JSONObject payload = decryptedPayload(EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(
                12, REST_KEY, NOW, "app-1", "googleId", "user-9", true));

        assertEquals(NOW, payload.getLong("timestamp"));
        assertEquals("Google", payload.getString("platform"));
        JSONObject bi = payload.getJSONObject("services").getJSONObject("bi");
        assertEquals("app-1|googleId|user-9|true",
                bi.getString("appId") + "|" + bi.getString("idType") + "|" + bi.getString("id") + "|" + bi.getString("isTest"));
        // Without a game id, no "game" entry is written under services.
        assertFalse(payload.getJSONObject("services").has("game"));
    }

    @Test
    public void gameServicePairsAreAddedAndAnOddTrailingElementIgnored() throws Exception {
        // The trailing array is read as key/value pairs: "team" gets "Hawks" and the lone "orphan"
        // is dropped, so with the id the game object holds two keys.
        JSONObject payload = decryptedPayload(EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(
                12, REST_KEY, NOW, "app-1", "googleId", "user-9", false, "game-5", new String[]{"team", "Hawks", "orphan"}));

        JSONObject game = payload.getJSONObject("services").getJSONObject("game");
        assertEquals("game-5", game.getString("id"));
        assertEquals("Hawks", game.getString("team"));
        assertEquals(2, game.length());
        assertEquals("false", payload.getJSONObject("services").getJSONObject("bi").getString("isTest"));
    }

    /**
     * Under a German configuration, day and month names would be German if the formatter followed
     * the default locale; the expected English text shows they do not.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void rfc7231DateIsInGmtAndEnglishOnAnyLocale() {
        // The zone's spelling ("GMT" on a device) comes from the platform's date formatter.
        assertTrue(EncryptionHelper.ConvertToRfc7231(NOW).startsWith("Tue, 14 Nov 2023 22:13:20 "));
        // Standard Base64 with padding: the two bytes of "hi" become four characters, the last one
        // "=".
        assertEquals("aGk=", EncryptionHelper.ToBase64("hi"));
    }

    @Test
    public void keyValueStoreKeepsValuesInItsFileUntilReset() {
        // SharedPreferences need a real Context, so a fully set-up activity is used.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store name is the SharedPreferences file name, as the direct lookup of "game_store"
        // further down shows.
        KeyValueStore store = new KeyValueStore(activity, "game_store");
        store.Load();
        store.SetInt("level", 7);
        // The value lies above the int range, so it checks that longs are kept whole.
        store.SetLong("coins", 5000000000L);
        store.SetFloat("volume", 0.5f);
        store.SetBoolean("tutorial", true);
        store.SetString("name", "Hawks");
        store.SetStringSet("badges", Collections.singleton("mvp"));
        store.Save();

        // The values are read back through a second store that loads the same file, not through
        // the one that wrote them.
        KeyValueStore reopened = new KeyValueStore(activity, "game_store");
        reopened.Load();
        assertEquals(7, reopened.GetInt("level", 0));
        assertEquals(5000000000L, reopened.GetLong("coins", 0));
        assertEquals(0.5f, reopened.GetFloat("volume", 0), 0);
        assertEquals(true, reopened.GetBoolean("tutorial", false));
        assertEquals("Hawks", reopened.GetString("name", ""));
        // String sets are checked straight in SharedPreferences, through the same file name in
        // private mode.
        assertEquals(Collections.singleton("mvp"),
                activity.getSharedPreferences("game_store", Context.MODE_PRIVATE).getStringSet("badges", null));

        // Reset through one store empties the shared file; after the first store loads again it
        // sees only defaults, so its earlier in-memory values do not survive Load.
        reopened.Reset();
        store.Load();
        assertEquals(0, store.GetInt("level", 0));
        assertEquals("none", store.GetString("name", "none"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void localesComeFromTheSimAndTheConfiguration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("de");

        // The SIM country comes back as stored, lower case "de", while the device locale gives the
        // region of the fr-rFR configuration, "FR".
        assertEquals("de", Location.getSimLocale(activity));
        assertEquals("FR", Location.getDeviceLocale(activity));
    }
}
