/*
 * Answers JavaScript calls from the Capacitor bridge with native networking and storage: a UDP
 * broadcast probe that collects server descriptions as JSON, string entries encrypted with an
 * AES-GCM key kept in Android KeyStore and stored in SharedPreferences, and HTTP requests made
 * through HttpURLConnection. For HTTPS the calls are meant to run in order: inspect accepts any
 * certificate and returns its SHA-256 fingerprint, and a later request passes that value as "pin"
 * so only a leaf certificate with the same hash is accepted. Both sides use fingerprint, so the
 * strings compare directly after normalize. The network calls each run on a new thread and finish
 * the PluginCall from there, while secureSet and secureGet run on the calling thread.
 */
package pl.evrilio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Natywna wtyczka Capacitor z trzema zdolnościami, jakich samo WebView nie ma:
 * przeszukanie sieci lokalnej w poszukiwaniu serwera, magazyn wpisów szyfrowanych kluczem
 * z Android KeyStore oraz połączenie zaciskane na odcisku certyfikatu.
 */
@CapacitorPlugin(name = "ChronosNet")
public class ChronosNet extends Plugin {

    // porty i komunikaty po obu stronach muszą się zgadzać
    private static final int DISCOVERY_PORT = 48653;
    /**
     * A server reply counts only if it starts with the reply prefix, and the text after the prefix
     * must parse as a JSON object.
     */
    private static final String DISCOVERY_PROBE = "CHRONOS-DISCOVER-v1";
    private static final String DISCOVERY_REPLY = "CHRONOS-SERVER-v1:";
    /**
     * The timeout is used twice: as the socket's receive timeout and as the length of the
     * listening window that starts after all probes are sent.
     */
    private static final int DISCOVERY_ATTEMPTS = 3;
    private static final int DISCOVERY_TIMEOUT_MS = 2500;

    /**
     * Name of the preferences file, which holds each entry as Base64 of the IV followed by the
     * ciphertext and tag.
     */
    private static final String USTAWIENIA = "chronos.bezpieczny";
    private static final String MAGAZYN = "AndroidKeyStore";
    /**
     * KeyStore alias for the single key shared by every entry; entries encrypted under another key
     * fail tag checks, so secureGet returns null for them.
     */
    private static final String KLUCZ = "chronos.token-urzadzenia";
    /**
     * Tag length in bits, given only when decrypting; encryption uses the cipher's default, so the
     * two must agree.
     */
    private static final int DLUGOSC_ZNACZNIKA = 128;
    /**
     * secureSet stores whatever IV the cipher generates, but secureGet always splits off exactly
     * this many leading bytes, so the generated IV must be 12 bytes long.
     */
    private static final int DLUGOSC_IV = 12;

    // ===== 1. ODKRYWANIE PO UDP =====

    /**
     * Rozgłasza próbę po podsieciach i zbiera odpowiedzi serwerów, każdą tylko raz.
     */
    @PluginMethod
    public void discover(PluginCall call) {
        // Sending and receiving block for up to the timeout, so the work runs off the bridge
        // thread and the call is resolved or rejected from this thread.
        new Thread(() -> {
            JSArray znalezione = new JSArray();
            try (DatagramSocket gniazdo = new DatagramSocket()) {
                gniazdo.setBroadcast(true);
                gniazdo.setSoTimeout(DISCOVERY_TIMEOUT_MS);
                byte[] proba = DISCOVERY_PROBE.getBytes("UTF-8");

                // All probes go out before any listening starts. With 3 rounds and, for example, 3
                // addresses, 9 datagrams are sent, and replies to early probes wait in the socket
                // buffer until receive runs.
                for (int runda = 0; runda < DISCOVERY_ATTEMPTS; runda++) {
                    for (InetAddress broadcast : broadcastAddresses()) {
                        try {
                            gniazdo.send(new DatagramPacket(proba, proba.length, broadcast, DISCOVERY_PORT));
                        } catch (Exception ignored) {
                            // jedna niedostępna podsieć nie przerywa skanu
                        }
                    }
                }

                // odpowiedzi zbieramy aż do upływu okna
                long koniec = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
                // Holds reply texts already seen, compared as exact strings, so a server answering
                // all three rounds is listed once, but two replies that differ only in whitespace
                // count as two.
                List<String> widziane = new ArrayList<>();
                while (System.currentTimeMillis() < koniec) {
                    byte[] bufor = new byte[2048];
                    DatagramPacket pakiet = new DatagramPacket(bufor, bufor.length);
                    try {
                        // Each receive may itself wait the full timeout, so a receive started just
                        // before the deadline can stretch total listening to almost twice the
                        // window.
                        gniazdo.receive(pakiet);
                    } catch (Exception timeout) {
                        // Any exception, not only a timeout, ends listening, and the servers
                        // gathered so far are still resolved.
                        break;
                    }
                    String tresc = new String(pakiet.getData(), 0, pakiet.getLength(), "UTF-8");
                    if (!tresc.startsWith(DISCOVERY_REPLY)) continue;
                    String endpoint = tresc.substring(DISCOVERY_REPLY.length());
                    // The reply is recorded before parsing, so a repeated non-JSON reply is
                    // skipped without being parsed again.
                    if (widziane.contains(endpoint)) continue;
                    widziane.add(endpoint);
                    try {
                        // The JSObject constructor parses the text, so a reply that is not a JSON
                        // object throws and is dropped here.
                        znalezione.put(new JSObject(endpoint));
                    } catch (Exception nieJson) {
                        // odpowiedź spoza JSON nie przekreśla już znalezionych serwerów
                    }
                }

                JSObject wynik = new JSObject();
                wynik.put("servers", znalezione);
                // Resolves even with an empty array. Only a failure to create or set up the
                // socket, or to encode the probe, reaches the outer reject.
                call.resolve(wynik);
            } catch (Exception e) {
                call.reject("Nie udało się przeszukać sieci: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * The list is not de-duplicated, so an interface broadcast address equal to another entry is
     * probed twice per round. IPv6 addresses have no broadcast address and are skipped by the null
     * check.
     */
    private List<InetAddress> broadcastAddresses() {
        List<InetAddress> wynik = new ArrayList<>();
        try {
            // If this lookup and the interface scan both fail, the list is empty: discover sends
            // nothing, waits out one receive timeout and resolves an empty array.
            wynik.add(InetAddress.getByName("255.255.255.255"));
        } catch (Exception ignored) {}
        // adres broadcastu każdego działającego interfejsu poza pętlą zwrotną
        try {
            Enumeration<NetworkInterface> siec = NetworkInterface.getNetworkInterfaces();
            while (siec.hasMoreElements()) {
                NetworkInterface iface = siec.nextElement();
                if (iface.isLoopback() || !iface.isUp()) continue;
                for (InterfaceAddress adres : iface.getInterfaceAddresses()) {
                    InetAddress broadcast = adres.getBroadcast();
                    if (broadcast != null) wynik.add(broadcast);
                }
            }
        } catch (Exception ignored) {}
        return wynik;
    }

    // ===== 2. MAGAZYN KLUCZA SPRZĘTOWEGO =====

    /**
     * Szyfruje wpis kluczem z Android KeyStore (AES/GCM) i zapisuje wynik w
     * SharedPreferences. Wartość {@code null} usuwa wpis.
     */
    @PluginMethod
    public void secureSet(PluginCall call) {
        // A missing or null value removes the entry instead of storing it, so writing null doubles
        // as delete.
        String nazwa = call.getString("key");
        String wartosc = call.getString("value");
        if (nazwa == null || nazwa.isEmpty()) {
            call.reject("Brak nazwy wpisu.");
            return;
        }
        try {
            SharedPreferences prefs = getContext().getSharedPreferences(USTAWIENIA, Context.MODE_PRIVATE);
            if (wartosc == null) {
                prefs.edit().remove(nazwa).apply();
                call.resolve();
                return;
            }
            Cipher szyfr = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the KeyStore cipher generates a random one, which is read back
            // after init.
            szyfr.init(Cipher.ENCRYPT_MODE, kluczSzyfrowania());
            byte[] iv = szyfr.getIV();
            byte[] zaszyfrowane = szyfr.doFinal(wartosc.getBytes("UTF-8"));

            // Layout is IV then ciphertext with tag. For example, "hello" (5 bytes) with a 12-byte
            // IV and a 16-byte tag gives 33 bytes, which encode to 44 Base64 characters.
            byte[] pakiet = new byte[iv.length + zaszyfrowane.length];
            System.arraycopy(iv, 0, pakiet, 0, iv.length);
            System.arraycopy(zaszyfrowane, 0, pakiet, iv.length, zaszyfrowane.length);
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so an immediate secureGet sees the new value.
            prefs.edit().putString(nazwa, Base64.encodeToString(pakiet, Base64.NO_WRAP)).apply();
            call.resolve();
        } catch (Exception e) {
            // Only the exception's class name goes back to JavaScript, not its message.
            call.reject("Nie udalo sie zapisac wpisu: " + e.getClass().getSimpleName());
        }
    }

    /** Zwraca odszyfrowaną wartość albo {@code null}, jeśli wpis nie istnieje lub uległ zniszczeniu. */
    @PluginMethod
    public void secureGet(PluginCall call) {
        String nazwa = call.getString("key");
        if (nazwa == null || nazwa.isEmpty()) {
            call.reject("Brak nazwy wpisu.");
            return;
        }
        JSObject wynik = new JSObject();
        try {
            SharedPreferences prefs = getContext().getSharedPreferences(USTAWIENIA, Context.MODE_PRIVATE);
            // An absent entry resolves value null rather than rejecting.
            String zapisane = prefs.getString(nazwa, null);
            if (zapisane == null) {
                wynik.put("value", null);
                call.resolve(wynik);
                return;
            }
            byte[] pakiet = Base64.decode(zapisane, Base64.NO_WRAP);
            // A payload no longer than the IV has no ciphertext at all. Longer payloads shorter
            // than IV plus tag are not caught here and fail in doFinal, landing in the catch.
            if (pakiet.length <= DLUGOSC_IV) {
                wynik.put("value", null);
                call.resolve(wynik);
                return;
            }
            byte[] iv = new byte[DLUGOSC_IV];
            byte[] zaszyfrowane = new byte[pakiet.length - DLUGOSC_IV];
            System.arraycopy(pakiet, 0, iv, 0, DLUGOSC_IV);
            System.arraycopy(pakiet, DLUGOSC_IV, zaszyfrowane, 0, zaszyfrowane.length);

            Cipher deszyfr = Cipher.getInstance("AES/GCM/NoPadding");
            // Wrong key, altered bytes or a wrong IV make doFinal throw on the tag check. That
            // case, like invalid Base64 from decode, ends in the catch and reads as a missing
            // entry, and the stored text stays in place.
            deszyfr.init(Cipher.DECRYPT_MODE, kluczSzyfrowania(), new GCMParameterSpec(DLUGOSC_ZNACZNIKA, iv));
            String odczytane = new String(deszyfr.doFinal(zaszyfrowane), "UTF-8");
            wynik.put("value", odczytane);
            call.resolve(wynik);
        } catch (Exception e) {
            // zniszczone dane albo klucz od innego telefonu: traktuj to jak brak wpisu
            wynik.put("value", null);
            call.resolve(wynik);
        }
    }

    /**
     * Returns the key stored under the alias, or on first use creates a 256-bit AES key for GCM
     * without padding that the KeyStore keeps under that alias. Later calls then find it through
     * getEntry.
     */
    private static SecretKey kluczSzyfrowania() throws Exception {
        KeyStore magazyn = KeyStore.getInstance(MAGAZYN);
        // The Android KeyStore must be loaded, with null parameters, before entries can be read.
        magazyn.load(null);
        KeyStore.Entry wpis = magazyn.getEntry(KLUCZ, null);
        if (wpis instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) wpis).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, MAGAZYN);
        generator.init(new KeyGenParameterSpec.Builder(
                KLUCZ,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    // ===== ODCZYT ODCISKU CERTYFIKATU =====

    /**
     * Łączy się z serwerem po HTTPS, przyjmuje dowolny certyfikat i zwraca jego odcisk.
     * Musi iść tędy, nie przez {@link #pinnedSocketFactory}, bo odcisk certyfikatu serwera
     * trzeba najpierw poznać, zanim da się na nim zacisnąć połączenie.
     */
    @PluginMethod
    public void inspect(PluginCall call) {
        String adres = call.getString("url");
        if (adres == null || adres.isEmpty()) {
            call.reject("Brak adresu.");
            return;
        }
        new Thread(() -> {
            HttpsURLConnection polaczenie = null;
            try {
                // A plain http URL yields a non-HTTPS connection, which resolves an empty
                // fingerprint instead of rejecting. An unknown scheme throws in the URL
                // constructor and is rejected.
                URLConnection otwarte = new URL(adres).openConnection();
                if (!(otwarte instanceof HttpsURLConnection)) {
                    JSObject odpowiedz = new JSObject();
                    odpowiedz.put("fingerprint", "");
                    call.resolve(odpowiedz);
                    return;
                }
                polaczenie = (HttpsURLConnection) otwarte;
                // tu celowo przyjmujemy nieznany certyfikat, spisanie go to cały sens wywołania
                polaczenie.setSSLSocketFactory(inspectingSocketFactory());
                polaczenie.setHostnameVerifier((host, sesja) -> true);
                polaczenie.setConnectTimeout(8000);
                polaczenie.setReadTimeout(8000);
                // HEAD avoids downloading a body; the certificates come from the TLS handshake
                // done by connect.
                polaczenie.setRequestMethod("HEAD");
                polaczenie.connect();

                // Only the first certificate in the chain, the server's own, is hashed, the same
                // one pinnedSocketFactory compares later.
                Certificate[] lancuch = polaczenie.getServerCertificates();
                if (lancuch == null || lancuch.length == 0 || !(lancuch[0] instanceof X509Certificate)) {
                    call.reject("Serwer nie przedstawił certyfikatu.");
                    return;
                }
                JSObject odpowiedz = new JSObject();
                // The fingerprint is 64 uppercase hex digits without separators, already in
                // normalize's form, so JavaScript can pass it back unchanged as the pin.
                odpowiedz.put("fingerprint", fingerprint((X509Certificate) lancuch[0]));
                call.resolve(odpowiedz);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Nie udało się odczytać certyfikatu" : e.getMessage(), e);
            } finally {
                // Runs after the early returns too, so every opened connection is released.
                if (polaczenie != null) polaczenie.disconnect();
            }
        }).start();
    }

    /**
     * The trust manager's checks are empty and throw nothing, so the handshake completes with any
     * certificate chain; inspect uses this only to read the certificate.
     */
    private SSLSocketFactory inspectingSocketFactory() throws Exception {
        TrustManager[] ufajaceWszystkim = new TrustManager[] {
            new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, ufajaceWszystkim, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    // ===== 3. ŻĄDANIE HTTP PRZEZ NATYWNĄ WARSTWĘ SIECI =====

    /**
     * Wykonuje żądanie z {@code HttpURLConnection}, nie z WebView. Przy podanym odcisku
     * połączenie HTTPS ufa wyłącznie certyfikatowi o tym odcisku. Ciało żądania i odpowiedzi
     * jest przekazywane w Base64.
     */
    @PluginMethod
    public void request(PluginCall call) {
        String adres = call.getString("url");
        // The method defaults to GET; body and pin are optional, and headers defaults to an empty
        // object.
        String metoda = call.getString("method", "GET");
        String odcisk = call.getString("pin");
        String cialo = call.getString("body");
        JSObject naglowki = call.getObject("headers", new JSObject());
        if (adres == null || adres.isEmpty()) {
            call.reject("Brak adresu żądania.");
            return;
        }
        new Thread(() -> {
            HttpURLConnection polaczenie = null;
            try {
                // A URL whose connection is not HTTP throws ClassCastException here, which is
                // rejected with its message.
                polaczenie = (HttpURLConnection) new URL(adres).openConnection();
                // The pin applies only to HTTPS with a non-empty pin; otherwise the platform's
                // default certificate checks apply, and for plain http the pin is ignored.
                if (polaczenie instanceof HttpsURLConnection && odcisk != null && !odcisk.isEmpty()) {
                    // zaciskanie po odcisku, zob. pinnedSocketFactory
                    HttpsURLConnection zaciskane = (HttpsURLConnection) polaczenie;
                    zaciskane.setSSLSocketFactory(pinnedSocketFactory(odcisk));
                    zaciskane.setHostnameVerifier((host, sesja) -> true);
                }
                // HttpURLConnection throws ProtocolException for methods it does not support, such
                // as PATCH, which ends in reject.
                polaczenie.setRequestMethod(metoda);
                polaczenie.setConnectTimeout(10000);
                polaczenie.setReadTimeout(30000);
                // Redirects are not followed, so a 3xx status and its location header reach the
                // caller as they are.
                polaczenie.setInstanceFollowRedirects(false);

                Iterator<String> klucze = naglowki.keys();
                while (klucze.hasNext()) {
                    String klucz = klucze.next();
                    polaczenie.setRequestProperty(klucz, naglowki.getString(klucz));
                }

                if (cialo != null) {
                    polaczenie.setDoOutput(true);
                    // Invalid Base64 throws IllegalArgumentException and rejects the call. The
                    // fixed length must equal the bytes written; an empty string still sends a
                    // zero-length body.
                    byte[] bajty = Base64.decode(cialo, Base64.DEFAULT);
                    polaczenie.setFixedLengthStreamingMode(bajty.length);
                    try (OutputStream wyjscie = polaczenie.getOutputStream()) {
                        wyjscie.write(bajty);
                    }
                }

                int status = polaczenie.getResponseCode();
                // From status 400 up the error stream is read, which can be null when there is no
                // body; readAll turns null into an empty array.
                InputStream odczyt = status >= 400 ? polaczenie.getErrorStream() : polaczenie.getInputStream();
                byte[] tresc = readAll(odczyt);

                JSObject naglowkiOdpowiedzi = new JSObject();
                // Only the first value of each header is kept, so with two set-cookie fields the
                // second is lost. Names that become equal after lowercasing overwrite each other.
                for (Map.Entry<String, List<String>> pole : polaczenie.getHeaderFields().entrySet()) {
                    if (pole.getKey() == null) continue;
                    // Java chowa linię statusu pod kluczem null
                    naglowkiOdpowiedzi.put(pole.getKey().toLowerCase(Locale.ROOT), pole.getValue().get(0));
                }

                JSObject odpowiedz = new JSObject();
                odpowiedz.put("status", status);
                odpowiedz.put("headers", naglowkiOdpowiedzi);
                // The response body is always Base64, and an empty body becomes an empty string.
                odpowiedz.put("body", Base64.encodeToString(tresc, Base64.NO_WRAP));
                call.resolve(odpowiedz);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Błąd połączenia" : e.getMessage(), e);
            } finally {
                if (polaczenie != null) polaczenie.disconnect();
            }
        }).start();
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it; a null stream gives an empty
     * array.
     */
    private static byte[] readAll(InputStream wejscie) throws Exception {
        if (wejscie == null) return new byte[0];
        ByteArrayOutputStream wynik = new ByteArrayOutputStream();
        byte[] bufor = new byte[8192];
        int n;
        while ((n = wejscie.read(bufor)) != -1) {
            wynik.write(bufor, 0, n);
        }
        wejscie.close();
        return wynik.toByteArray();
    }

    // ===== ZACISKANIE NA ODCISKU CERTYFIKATU =====

    /**
     * Buduje fabrykę gniazd, która ufa wyłącznie certyfikatowi o zadanym odcisku SHA-256.
     * Klientów nie uwierzytelnia.
     */
    private SSLSocketFactory pinnedSocketFactory(String odcisk) throws Exception {
        // Normalized once, when the factory is built, and then compared with each handshake's
        // computed fingerprint.
        String oczekiwany = normalize(odcisk);
        TrustManager[] menedzery = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // Client checks always fail, because this trust manager only ever checks
                    // servers.
                    throw new CertificateException("Ta aplikacja nie uwierzytelnia klientów.");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    if (chain == null || chain.length == 0) {
                        throw new CertificateException("Serwer nie przedstawił certyfikatu.");
                    }
                    // Only the leaf certificate's hash is compared. Issuer and validity dates are
                    // not checked, and the hostname verifier accepts every host, so this hash is
                    // the only identity check. A pin of the wrong length or with other separators,
                    // such as hyphens, never matches.
                    if (!fingerprint(chain[0]).equals(oczekiwany)) {
                        throw new CertificateException(
                            "Certyfikat komputera nie zgadza się z zapamiętanym. "
                                + "Sparuj telefon ponownie, skanując kod QR.");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty list means no certificate authorities are named to the peer.
                    return new X509Certificate[0];
                }
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, menedzery, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Hashes the DER encoding with SHA-256: 32 bytes become 64 hex digits. Formatting uses the
     * byte's unsigned value, so -1 becomes "FF" and 10 becomes "0A".
     */
    private static String fingerprint(X509Certificate certyfikat) throws CertificateException {
        try {
            byte[] skrot = MessageDigest.getInstance("SHA-256").digest(certyfikat.getEncoded());
            StringBuilder wynik = new StringBuilder(skrot.length * 2);
            for (byte bajt : skrot) {
                wynik.append(String.format(Locale.ROOT, "%02X", bajt));
            }
            return wynik.toString();
        } catch (Exception e) {
            // Errors are wrapped as CertificateException so that, inside checkServerTrusted, they
            // abort the handshake like a mismatch.
            throw new CertificateException("Nie udało się policzyć odcisku certyfikatu.", e);
        }
    }

    /** Usuwa z odcisku dwukropki i spacje i zamienia litery na wielkie. */
    private static String normalize(String odcisk) {
        // For example, "ab:cd ef" becomes "ABCDEF", which matches fingerprint's output format.
        return odcisk.replace(":", "").replace(" ", "").toUpperCase(Locale.ROOT);
    }
}
