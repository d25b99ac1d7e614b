/*
 * Replacement for the servers the app names, which can't be had here (see the README): HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443, reached through stubs/hosts. It serves the config and
 * the partner list from stubs/data, keeps the push tokens it is sent, and serves every other path
 * from stubs/files (404 when missing). Build it inside the Robolectric environment: the client's
 * TLS there is Conscrypt.
 */
package com.allezo.quotes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer implements AutoCloseable {
    private static final Path STUBS = Paths.get("stubs");

    /** the push tokens that are registered now */
    public final Set<String> tokens = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** every form posted to the push-token server, in order */
    public final List<Map<String, String>> tokenPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** every path asked of the file server, in order */
    public final List<String> fileRequests = Collections.synchronizedList(new ArrayList<String>());
    /** the config file it serves */
    public volatile Path config = STUBS.resolve("data/config.json");

    private final HttpServer http;
    private final HttpsServer https;

    public ReplacementServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("data.config-host.example") && path.equals("/getdata.php")) {
                respond(exchange, 200, Files.readAllBytes(config));
            } else if (host.equals("catalog.partner-host.example") && path.equals("/adlist.php")) {
                respond(exchange, 200, Files.readAllBytes(STUBS.resolve("data/partners.json")));
            } else if (host.equals("push.config-host.example") && path.equals("/posttoken.php")) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                tokenPosts.add(form);
                respond(exchange, 200, registerToken(form).getBytes(StandardCharsets.UTF_8));
            } else {
                fileRequests.add(path);
                Path file = STUBS.resolve("files").resolve(path.substring(1)).normalize();
                if (file.startsWith(STUBS.resolve("files")) && Files.isRegularFile(file)) {
                    respond(exchange, 200, Files.readAllBytes(file));
                } else {
                    respond(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** add stores a token, update replaces the old one with the new; answers "success" or why not */
    private String registerToken(Map<String, String> form) {
        String cmd = form.get("cmd");
        if (form.get("pkg") == null || form.get("token") == null) {
            return "missing pkg or token";
        } else if ("add".equals(cmd)) {
            tokens.add(form.get("token"));
        } else if ("update".equals(cmd) && form.get("newtoken") != null) {
            tokens.remove(form.get("token"));
            tokens.add(form.get("newtoken"));
        } else {
            return "unknown cmd or missing newtoken";
        }
        return "success";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }
}
