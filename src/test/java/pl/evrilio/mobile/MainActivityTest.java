/*
 * Checks that starting MainActivity registers ChronosNet under that name. A secureGet with no key
 * that gets back the plugin's own rejection message shows the call was routed to it.
 */
package pl.evrilio.mobile;

import static org.junit.Assert.assertEquals;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsChronosNetAndRoutesCallsToItByName() throws Exception {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("rejected: Brak nazwy wpisu.", activity.callPlugin("ChronosNet", "secureGet", "{}"));
    }
}
