/*
 * Checks ChronosNet's secureSet and secureGet through the activity's plugin bridge, reading and
 * rewriting the chronos.bezpieczny shared preferences directly to see what is kept. Each entry is
 * expected under its own key as Base64 text that does not contain the plain value. Damaged,
 * too-short, removed or empty-keyed entries are each given a defined answer.
 */
package pl.evrilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChronosNetSecureTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.setupActivity(MainActivity.class);
        // This is the same file name and mode the plugin is expected to write to, so the tests
        // below can inspect the stored entries and corrupt them.
        prefs = activity.getSharedPreferences("chronos.bezpieczny", Context.MODE_PRIVATE);
    }

    private String call(String method, String data) throws Exception {
        return activity.callPlugin("ChronosNet", method, data);
    }

    @Test
    public void entriesAreSetAndReadBackApart() throws Exception {
        assertEquals("{}", call("secureSet", "{'key':'token','value':'abc'}"));
        assertEquals("{}", call("secureSet", "{'key':'host','value':'xyz'}"));

        assertEquals("{\"value\":\"abc\"}", call("secureGet", "{'key':'token'}"));
        assertEquals("{\"value\":\"xyz\"}", call("secureGet", "{'key':'host'}"));
    }

    @Test
    public void keptValueIsCiphertextAndNullValueRemovesIt() throws Exception {
        call("secureSet", "{'key':'token','value':'abc'}");
        byte[] kept = Base64.decode(prefs.getString("token", ""), Base64.NO_WRAP);
        // ISO-8859-1 maps every byte to one char, so any run of bytes spelling "abc" would show up
        // in this string.
        assertFalse(new String(kept, StandardCharsets.ISO_8859_1).contains("abc"));

        // A JSON null value is expected to delete the entry, after which secureGet resolves with
        // an empty object instead of rejecting.
        assertEquals("{}", call("secureSet", "{'key':'token','value':null}"));
        assertFalse(prefs.contains("token"));
        assertEquals("{}", call("secureGet", "{'key':'token'}"));
    }

    @Test
    public void damagedOrTooShortEntryGivesNoValue() throws Exception {
        call("secureSet", "{'key':'token','value':'abc'}");
        byte[] kept = Base64.decode(prefs.getString("token", ""), Base64.NO_WRAP);
        // Flipping the lowest bit of the final byte damages the kept data, and secureGet must then
        // resolve with no value rather than reject.
        kept[kept.length - 1] ^= 1;
        prefs.edit().putString("token", Base64.encodeToString(kept, Base64.NO_WRAP)).commit();
        assertEquals("{}", call("secureGet", "{'key':'token'}"));

        // An entry of only twelve zero bytes, too short by this test's name, must also give no
        // value.
        prefs.edit().putString("token", Base64.encodeToString(new byte[12], Base64.NO_WRAP)).commit();
        assertEquals("{}", call("secureGet", "{'key':'token'}"));
    }

    @Test
    public void missingKeyIsRejectedByBoth() throws Exception {
        assertEquals("rejected: Brak nazwy wpisu.", call("secureSet", "{'value':'abc'}"));
        // An empty key counts as missing, just as an absent one does.
        assertEquals("rejected: Brak nazwy wpisu.", call("secureGet", "{'key':''}"));
    }
}
