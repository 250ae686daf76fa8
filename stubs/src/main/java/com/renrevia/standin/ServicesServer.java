package com.renrevia.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside HTTPS servers the mod calls: the player profile lookups, the session server,
 * the skin texture host ({@link ProfileServices}) and the level provider ({@link LevelProvider}), all on
 * port 443 of this machine's loopback address, told apart by the Host header. JVM settings point the
 * host names here: {@code -Djdk.net.hosts.file=FILE} (written by {@link #start}) and
 * {@code -Djavax.net.ssl.trustStore=FILE} with {@code -Djavax.net.ssl.trustStorePassword}; the server
 * makes a self-signed certificate for those names with the JDK's keytool next to the trust store, and
 * writes the trust store with it. Every request is logged as "METHOD host/path status".
 */
public final class ServicesServer {
    public static final List<String> HOSTS = List.of("api.minecraftservices.com", "api.mojang.com",
            "sessionserver.mojang.com", "textures.minecraft.net", "api.sk1er.club");
    private static ServicesServer running;

    public final ProfileServices profiles = new ProfileServices();
    public final LevelProvider levels = new LevelProvider(profiles);
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final ExecutorService executor;

    private ServicesServer(SSLContext ssl) throws IOException {
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in services");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the servers once (later calls return the running ones); needs the two JVM settings above. */
    public static synchronized ServicesServer start() {
        if (running != null) return running;
        String hosts = System.getProperty("jdk.net.hosts.file");
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (hosts == null || trustStore == null) {
            throw new IllegalStateException("The stand-in services need -Djdk.net.hosts.file=FILE and -Djavax.net.ssl.trustStore=FILE");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try {
            writeHostsFile(Path.of(hosts));
            Path trustPath = Path.of(trustStore).toAbsolutePath();
            Path keyPath = trustPath.resolveSibling("services-key.p12");
            // A key store or trust store that is missing, unreadable, expired or not yet valid, or
            // whose certificates differ, gives false here, so deleting either file makes the next
            // start create a fresh pair.
            if (!certificateTrusted(keyPath, trustPath, password)) makeCertificate(keyPath, trustPath, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(keyPath, password), password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            running = new ServicesServer(ssl);
        } catch (IOException | GeneralSecurityException exception) {
            throw new IllegalStateException("Could not start the stand-in services on port 443 of the loopback address", exception);
        }
        System.err.println("[stand-in services] https://" + String.join(", https://", HOSTS) + " answer on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":443");
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running.executor.shutdownNow();
        running = null;
    }

    /** Every request so far, oldest first, as "METHOD host/path status". */
    public List<String> log() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // A port in the Host header is dropped and the name lower-cased, so
            // "API.Mojang.com:443" routes as api.mojang.com; with no Host header at all the name
            // becomes the text "null", which matches no host and gets a 404.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body;
            try (InputStream input = exchange.getRequestBody()) {
                body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            Answer answer;
            try {
                answer = switch (host) {
                    case "api.sk1er.club" -> levels.answer(method, path, query, body);
                    default -> HOSTS.contains(host) ? profiles.answer(host, method, path, body) : null;
                };
            } catch (RuntimeException exception) {
                // A handler that throws, for instance on a body that is not JSON or lacks a field,
                // answers 400 with an empty JSON object instead of dropping the connection.
                answer = Answer.json(400, new JsonObject());
            }
            if (answer == null) answer = Answer.empty(404);
            log.add(method + " " + host + path + " " + answer.status());
            if (answer.type() != null) exchange.getResponseHeaders().set("Content-Type", answer.type());
            byte[] bytes = answer.body();
            exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(bytes);
                }
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void writeHostsFile(Path file) throws IOException {
        StringBuilder text = new StringBuilder("# Written by the stand-in services: their host names on this machine.\n");
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        text.append(address).append(" localhost\n");
        for (String host : HOSTS) text.append(address).append(' ').append(host).append('\n');
        if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, text);
    }

    /** True when the key store's certificate is in the trust store and still valid. */
    private static boolean certificateTrusted(Path keyPath, Path trustPath, char[] password) {
        try {
            Certificate own = load(keyPath, password).getCertificate("services");
            Certificate trusted = load(trustPath, password).getCertificate("services");
            ((X509Certificate) own).checkValidity();
            return own.equals(trusted);
        } catch (Exception exception) {
            return false;
        }
    }

    /** A new self-signed key for every host name (keytool), and a trust store holding its certificate. */
    private static void makeCertificate(Path keyPath, Path trustPath, char[] password) throws IOException, GeneralSecurityException {
        Files.createDirectories(keyPath.getParent());
        Files.deleteIfExists(keyPath);
        String names = "SAN=dns:" + String.join(",dns:", HOSTS);
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "services", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in services", "-ext", names, "-storetype", "PKCS12",
                "-keystore", keyPath.toString(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException(exception);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, password);
        trust.setCertificateEntry("services", load(keyPath, password).getCertificate("services"));
        try (OutputStream stream = Files.newOutputStream(trustPath)) {
            trust.store(stream, password);
        }
    }

    private static KeyStore load(Path path, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream stream = Files.newInputStream(path)) {
            store.load(stream, password);
        }
        return store;
    }

    /** One reply: status, content type (null for none) and body. */
    record Answer(int status, String type, byte[] body) {
        static Answer json(int status, JsonElement json) {
            return new Answer(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer empty(int status) {
            return new Answer(status, null, new byte[0]);
        }
    }
}
