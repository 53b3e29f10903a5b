/*
 * Runs ChronosNet's discover, inspect and request methods through MainActivity's plugin bridge
 * against a ChronosServer running in this same process, and reads each answer as JSON. Before each
 * test, start installs the key-store provider, starts the server on first use and builds a fresh
 * activity. The static certificate field doubles as the sign that the server is already up, so
 * later tests reuse its ports. Bodies travel Base64-encoded in both directions, so the tests
 * encode what they send and decode what they read back.
 */
package pl.evrilio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ChronosServer;

@RunWith(RobolectricTestRunner.class)
public class ChronosNetNetworkTest {
    private MainActivity activity;
    private String https;
    private String http;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        // once, inside the sandbox, so that the server takes the same TLS provider as the phone
        if (ChronosServer.certificate == null) ChronosServer.main(new String[] {"0", "0"});
        activity = Robolectric.setupActivity(MainActivity.class);
        https = "https://localhost:" + ChronosServer.httpsPort;
        http = "http://localhost:" + ChronosServer.httpPort;
    }

    private String call(String method, String data) throws Exception {
        return activity.callPlugin("ChronosNet", method, data);
    }

    private static String fingerprint() throws Exception {
        // SHA-256 over the certificate's DER encoding, given as 64 uppercase hex digits with no
        // separators, which is the form inspect is expected to return.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(ChronosServer.certificate.getEncoded());
        return HexFormat.of().withUpperCase().formatHex(digest);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    @Test
    public void discoverFindsTheServerOnce() throws Exception {
        JSONArray servers = new JSONObject(call("discover", "{}")).getJSONArray("servers");

        assertEquals(1, servers.length());
        // Only the port is checked, because the host in the reply is whichever local address the
        // server's route back to the probe happened to use.
        assertTrue(servers.getJSONObject(0).getString("url").endsWith(":" + ChronosServer.httpsPort));
    }

    @Test
    public void inspectGivesTheCertificateFingerprint() throws Exception {
        // Android's org.json accepts single-quoted strings, which spares escaping inside these
        // Java literals.
        JSONObject answer = new JSONObject(call("inspect", "{'url':'" + https + "/'}"));

        assertEquals(fingerprint(), answer.getString("fingerprint"));
    }

    @Test
    public void requestPinnedToTheFingerprintGetsTheEchoedBody() throws Exception {
        // Turns the fingerprint into lowercase pairs joined by colons: "AB12CD" gives "AB:12:" for
        // the first two pairs, while the lookahead stops a colon after the final "CD", so the
        // result is "ab:12:cd". The test thus expects pins to match regardless of case and colons.
        String pin = fingerprint().replaceAll("(..)(?!$)", "$1:").toLowerCase();
        JSONObject answer = new JSONObject(call("request", "{'url':'" + https + "/echo','method':'POST',"
                + "'body':'" + base64("czas pracy") + "','pin':'" + pin + "'}"));

        assertEquals(200, answer.getInt("status"));
        assertEquals("czas pracy", text(answer.getString("body")));
    }

    @Test
    public void httpsWithWrongOrNoPinIsRefused() throws Exception {
        // Thirty-two zero bytes written as 64 hex digits have the right length for a SHA-256 pin
        // but match no certificate, so the refusal must come from the comparison itself. The
        // expected message asks the user to pair the phone again.
        String wrong = call("request", "{'url':'" + https + "/echo','pin':'" + "00".repeat(32) + "'}");
        assertTrue(wrong, wrong.startsWith("rejected: ") && wrong.contains("Sparuj telefon ponownie"));
        // With no pin at all, HTTPS to this self-signed server is expected to be rejected as well.
        assertTrue(call("request", "{'url':'" + https + "/echo'}").startsWith("rejected: "));
    }

    @Test
    public void plainHttpHasNoFingerprintAndCarriesHeadersAndBody() throws Exception {
        // For plain HTTP, inspect is expected to resolve with an empty fingerprint rather than
        // reject.
        assertEquals("{\"fingerprint\":\"\"}", call("inspect", "{'url':'" + http + "/'}"));

        JSONObject answer = new JSONObject(call("request", "{'url':'" + http + "/echo','method':'PUT',"
                + "'headers':{'X-Chronos':'1'},'body':'" + base64("wpis") + "'}"));
        JSONObject headers = answer.getJSONObject("headers");
        // The echo handler returns each request header under an "Echo-" prefix, and the key looked
        // up here is lowercase, so ChronosNet is expected to report header names in lowercase.
        assertEquals("1", headers.getString("echo-x-chronos"));
        assertEquals("PUT", headers.getString("echo-method"));
        assertEquals("wpis", text(answer.getString("body")));
    }

    @Test
    public void notFoundGivesItsStatusAndErrorBody() throws Exception {
        // The server gives 404 with a fixed message for any path other than /echo, and the test
        // expects the status and body to be resolved, not rejected.
        JSONObject answer = new JSONObject(call("request", "{'url':'" + http + "/brak'}"));

        assertEquals(404, answer.getInt("status"));
        assertEquals("Nie ma takiej strony.", text(answer.getString("body")));
    }

    @Test
    public void noUrlIsRejectedByBoth() throws Exception {
        // Each method is expected to give its own message when the url is missing.
        assertEquals("rejected: Brak adresu.", call("inspect", "{}"));
        assertEquals("rejected: Brak adresu żądania.", call("request", "{}"));
    }
}
