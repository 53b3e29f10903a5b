// Stand-in for the Chronos desktop server that the phone pairs with (see README):
// stubs/lan/bin/java stubs/server/ChronosServer.java [HTTPS_PORT HTTP_PORT]
// It answers discovery probes on UDP 48653 with its HTTPS address as the asker reaches it, and serves
// HTTPS, with a self-signed certificate made at start, and plain HTTP: /echo answers with what it is
// sent, any other path with 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChronosServer {
    public static X509Certificate certificate;
    public static int httpsPort;
    public static int httpPort;

    public static void main(String[] args) throws Exception {
        char[] password = "chronos".toCharArray();
        Path store = Files.createTempDirectory("chronos").resolve("server.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process made = new ProcessBuilder(keytool, "-genkeypair", "-alias", "chronos", "-keyalg", "RSA",
                "-dname", "CN=Chronos", "-validity", "365", "-keystore", store.toString(),
                "-storepass", "chronos").inheritIO().start();
        if (made.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        certificate = (X509Certificate) keys.getCertificate("chronos");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(port(args, 0, 8443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress(port(args, 1, 8080)), 0);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", ChronosServer::answer);
            server.start();
        }
        httpsPort = https.getAddress().getPort();
        httpPort = http.getAddress().getPort();
        DatagramSocket discovery = new DatagramSocket(48653);
        new Thread(() -> answerProbes(discovery)).start();

        String fingerprint = HexFormat.of().withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        System.out.println("Chronos stand-in: https port " + httpsPort + ", http port " + httpPort
                + ", certificate fingerprint " + fingerprint);
    }

    private static int port(String[] args, int index, int defaultPort) {
        return args.length > index ? Integer.parseInt(args[index]) : defaultPort;
    }

    private static void answerProbes(DatagramSocket discovery) {
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                discovery.receive(probe);
                String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
                if (!text.equals("CHRONOS-DISCOVER-v1")) continue;
                String host;
                // the address by which the asker reaches this machine
                try (DatagramSocket route = new DatagramSocket()) {
                    route.connect(probe.getSocketAddress());
                    host = route.getLocalAddress().getHostAddress();
                }
                byte[] reply = ("CHRONOS-SERVER-v1:{\"name\":\"Chronos\",\"url\":\"https://" + host + ":"
                        + httpsPort + "\"}").getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            } catch (IOException e) {
                System.err.println("discovery: " + e);
            }
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        if (exchange.getRequestURI().getPath().equals("/echo")) {
            exchange.getRequestHeaders().forEach((name, values) ->
                    exchange.getResponseHeaders().put("Echo-" + name, values));
            exchange.getResponseHeaders().add("Echo-Method", exchange.getRequestMethod());
        } else {
            status = 404;
            body = "Nie ma takiej strony.".getBytes(StandardCharsets.UTF_8);
        }
        long length = body.length == 0 || exchange.getRequestMethod().equals("HEAD") ? -1 : body.length;
        exchange.sendResponseHeaders(status, length);
        if (length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
