package pl.evrilio.mobile;

import java.nio.file.Files;
import java.nio.file.Paths;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, kept out of the suite by its name: {@code mvn test -Dtest=ChronosNetExample -Dcalls=FILE}
 * launches {@link MainActivity} and plays FILE as the web page would, each line a method of
 * {@code ChronosNet} and its JSON data, printing what each call resolved with or why it was rejected.
 */
@RunWith(RobolectricTestRunner.class)
public class ChronosNetExample {

    @Test
    public void play() throws Exception {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            String[] call = line.trim().split("\\s+", 2);
            String data = call.length > 1 ? call[1] : "{}";
            System.out.println(call[0] + " " + activity.callPlugin("ChronosNet", call[0], data));
        }
    }
}
