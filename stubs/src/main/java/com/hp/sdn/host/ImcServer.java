/* Stand-in for the IMC server, not the server itself: it answers the online-user look-up from its own records. */
package com.hp.sdn.host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTPS on 127.0.0.1 (or the loopback address given), asking for the configured user in the realm "iMC RESTful Web Services";
 * GET /imcrs/uam/online/detail?frameIp=..&amp;macAddress=.. gives the first record that matches the
 * given parameters as JSON, or 204 when none does.
 */
public class ImcServer {
    private static final Logger log = LoggerFactory.getLogger(ImcServer.class);

    private final HttpsServer server;
    private final List<Map<String, Object>> records;
    @Getter
    private final AtomicInteger requests = new AtomicInteger();

    public ImcServer(int port, File records, String user, String password, File keystore) throws Exception {
        this("127.0.0.1", port, records, user, password, keystore);
    }

    public ImcServer(String address, int port, File records, String user, String password, File keystore)
            throws Exception {
        this.records = new ObjectMapper().readValue(records, new TypeReference<List<Map<String, Object>>>() {
        });
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/imcrs/uam/online/detail", this::detail)
                .setAuthenticator(new BasicAuthenticator("iMC RESTful Web Services") {
                    @Override
                    public boolean checkCredentials(String u, String p) {
                        return user.equals(u) && password.equals(p);
                    }
                });
    }

    private void detail(HttpExchange exchange) throws java.io.IOException {
        requests.incrementAndGet();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (Map<String, Object> record : records) {
            if (matches(record, params, "frameIp") && matches(record, params, "macAddress")) {
                byte[] body = new ObjectMapper().writeValueAsBytes(record);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                log.info("IMC look-up {} found {}.", params, record.get("userName"));
                return;
            }
        }
        log.info("IMC look-up {} found no user.", params);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static boolean matches(Map<String, Object> record, Map<String, String> params, String name) {
        return !params.containsKey(name) || params.get(name).equalsIgnoreCase(String.valueOf(record.get(name)));
    }

    public void start() {
        server.start();
        log.info("IMC stand-in listening on https://{}:{}.", server.getAddress().getHostString(),
                server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, records file, user, password, and optionally the keystore (default stubs/imc-keystore.p12). */
    public static void main(String[] args) throws Exception {
        new ImcServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3],
                new File(args.length > 4 ? args[4] : "stubs/imc-keystore.p12")).start();
    }
}
