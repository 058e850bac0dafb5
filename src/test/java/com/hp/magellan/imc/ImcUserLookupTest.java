/*
 * Tests user look-ups against a local server started once for the class on a free port. The server
 * serves users from a JSON file, requires a user name and password, and presents a certificate
 * from a keystore. Settings reach the application by applying a fresh IMCConfig through
 * modified(), which lets tests switch host, port and user mid-test; each such test restores the
 * working settings in a finally block. The server counts requests, so the tests can tell a cached
 * answer from a fresh one and see that a rejected host was never asked.
 */
package com.hp.magellan.imc;

import static com.hp.magellan.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.base.Optional;
import com.hp.magellan.TestHost;
import com.hp.magellan.api.imc.UserCacheService;
import com.hp.magellan.api.imc.UserService;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.host.HostLauncher;
import com.hp.sdn.host.ImcServer;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImcUserLookupTest {

    private static ImcServer server;
    private static int port;

    /**
     * Binds port 0 so the system picks a free port, then closes the socket. The port is then a
     * likely free port, which is also why it serves as a port nobody listens on.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void configure(int port, String user) {
        configure("127.0.0.1", port, user);
    }

    /**
     * Every call builds a whole new set of settings, so each field is set again rather than
     * changed one at a time.
     */
    private static void configure(String host, int port, String user) {
        Map<String, Object> props = new HashMap<>();
        props.put("magellan.imc.host", host);
        props.put("magellan.imc.port", port);
        props.put("magellan.imc.user", user);
        props.put("magellan.imc.password", "secret");
        new IMCConfig().modified(props);
    }

    @BeforeClass
    public static void startImc() throws Exception {
        port = freePort();
        server = new ImcServer(port, new File("stubs/imc-users.json"), "imcuser", "secret",
                new File("stubs/imc-keystore.p12"));
        server.start();
        // Points the client at a truststore before configuring, so the server's certificate is
        // accepted.
        System.setProperty("imc.truststore.location", "stubs/imc-truststore.p12");
        configure(port, "imcuser");
    }

    @AfterClass
    public static void stopImc() {
        server.stop();
    }

    @Test
    public void userServiceFindsTheRightUserOfTwo() throws Exception {
        UserService service = TestHost.shared().bean(UserService.class);
        assertEquals("bob", service.findUserNameByIp(IpAddress.valueOf("10.10.0.2")));
        assertEquals("alice", service.findUserNameByMac(MacAddress.valueOf("00:11:22:33:44:01")));
        assertEquals("alice", service.findUserNameByIpAddressAndMac(IpAddress.valueOf("10.10.0.1"),
                MacAddress.valueOf("00:11:22:33:44:01")));
    }

    @Test
    public void unknownUserGivesNullWhileFailuresAlsoRaiseACriticalAlert() throws Exception {
        HostLauncher host = TestHost.shared();
        UserService service = host.bean(UserService.class);
        List<AlertService.Alert> alerts = host.getAlertService().getAlerts();
        int before = alerts.size();
        // A known IP with a MAC that matches no user yields null and raises no alert.
        assertNull(service.findUserNameByIpAddressAndMac(IpAddress.valueOf("10.10.0.1"),
                MacAddress.valueOf("00:11:22:33:44:02")));
        assertEquals(before, alerts.size());
        try {
            // A user the server rejects gives null and one alert.
            configure(port, "intruder");
            assertNull(service.findUserNameByIp(IpAddress.valueOf("10.10.0.2")));
            assertEquals(before + 1, alerts.size());
            // A fresh free port with no server behind it gives null and a second alert.
            configure(freePort(), "imcuser");
            assertNull(service.findUserNameByIp(IpAddress.valueOf("10.10.0.2")));
            assertEquals(before + 2, alerts.size());
            // a server whose trusted certificate names another host gets no request
            int otherPort = freePort();
            ImcServer impostor = new ImcServer("127.0.0.2", otherPort, new File("stubs/imc-users.json"), "imcuser",
                    "secret", new File("stubs/imc-keystore.p12"));
            impostor.start();
            try {
                configure("127.0.0.2", otherPort, "imcuser");
                assertNull(service.findUserNameByIp(IpAddress.valueOf("10.10.0.2")));
                // The request count stays 0 because the connection fails before any request is
                // sent, yet this still raises a third alert.
                assertEquals(0, impostor.getRequests().get());
                assertEquals(before + 3, alerts.size());
            } finally {
                impostor.stop();
            }
        } finally {
            configure(port, "imcuser");
        }
        // All three alerts are critical and carry the same topic.
        for (AlertService.Alert alert : alerts.subList(before, before + 3)) {
            assertEquals(Severity.CRITICAL, alert.getSeverity());
            assertEquals("imc_service", alert.getTopic().getId());
        }
    }

    @Test
    public void cacheCallsBackWithTheNameAndAnswersAgainWithoutAsking() throws Exception {
        UserCacheService cache = TestHost.shared().bean(UserCacheService.class);
        List<Optional<String>> answers = new CopyOnWriteArrayList<>();
        IpAddress ip = IpAddress.valueOf("10.10.0.2");
        MacAddress mac = MacAddress.valueOf("00:11:22:33:44:02");
        // The first call asks the server and calls back asynchronously. The request count taken
        // after it lets the test check that the second call is answered from the cache without a
        // request.
        cache.findUserNameByIpAndMac(ip, mac, answers::add);
        await(() -> answers.size() == 1);
        int requests = server.getRequests().get();
        cache.findUserNameByIpAndMac(ip, mac, answers::add);
        await(() -> answers.size() == 2);
        assertEquals(Optional.of("bob"), answers.get(0));
        assertEquals(Optional.of("bob"), answers.get(1));
        assertEquals(requests, server.getRequests().get());

        // a look-up that fails outright still calls back, with no answer
        try {
            // Port 0 makes the look-up fail outright, and the callback then gets null rather than
            // an absent Optional.
            configure(0, "imcuser");
            cache.findUserNameByIpAndMac(ip, MacAddress.valueOf("00:11:22:33:44:03"), answers::add);
            await(() -> answers.size() == 3);
            assertNull(answers.get(2));
        } finally {
            configure(port, "imcuser");
        }
    }
}
