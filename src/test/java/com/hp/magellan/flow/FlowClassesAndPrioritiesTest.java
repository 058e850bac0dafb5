/*
 * Tests flow classes and flow priorities on the shared host, plus one hybrid-mode host of its own.
 * Flow classes are registered through the service by id alone, for an app, or with a key. They are
 * then looked up, mapped to priority and cookie, and seen by the controller and by listeners,
 * while dynamic classes are made on demand per app and field set. A priority repository reserves
 * fixed priorities per app, and the priority service answers from it or from the app's flow class
 * depending on the enforcement level. Tests unregister what they register because the host is
 * shared.
 */
package com.hp.magellan.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.magellan.TestHost;
import com.hp.magellan.api.FlowClassService;
import com.hp.magellan.api.FlowPriorityRepositoryService;
import com.hp.magellan.api.FlowPriorityService;
import com.hp.magellan.exception.EntityNotFoundException;
import com.hp.magellan.exception.business.InvalidParamaterException;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.ctl.prio.FlowClassAdministrator.EnforcementLevel;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.match.OxmFieldType;
import com.hp.sdn.app.Application;
import com.hp.sdn.host.HostLauncher;
import com.hp.util.ip.IpAddress;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class FlowClassesAndPrioritiesTest {

    /**
     * Every class made here matches on ethernet type only, with the forward action and the
     * service's own key; only the id varies.
     */
    private static FlowClassRegistrator registrator(String id) {
        return new FlowClassRegistrator(id, FlowClassService.MAGELLAN_KEY, "test class")
                .fields(OxmBasicFieldType.ETH_TYPE).actions(FlowClass.ActionClass.FORWARD);
    }

    @Test
    public void flowClassesRegisterLookUpAndUnregisterWithListenersTold() throws Exception {
        HostLauncher host = TestHost.shared();
        FlowClassService service = host.bean(FlowClassService.class);
        List<String> heard = new CopyOnWriteArrayList<>();
        FlowClassListener listener = new FlowClassListener() {
            public void registerEvent(FlowClass fc) {
                heard.add("register " + fc.id());
            }

            public void unregisterEvent(FlowClass fc) {
                heard.add("unregister " + fc.id());
            }
        };
        service.addFlowClassListener(listener);

        FlowClass plain = service.registerFlowClass(registrator("test.plain"));
        FlowClass forApp = service.registerFlowClass(registrator("test.app"), "appA");
        FlowClass keyed = service.registerFlowClass(registrator("test.keyed"), "appB",
                new FlowClassKey("custom", new HashSet<>()));
        // Listeners hear registrations in call order, whichever register variant is used.
        assertEquals(Arrays.asList("register test.plain", "register test.app", "register test.keyed"), heard);
        assertSame(plain, service.getFlowClassById("test.plain"));
        assertSame(forApp, service.getFlowClassByAppId("appA"));
        assertSame(keyed, service.getFlowClassByAppId("appB"));
        // A null app id finds nothing rather than failing.
        assertNull(service.getFlowClassByAppId(null));
        assertTrue(service.getRegisteredFlowClasses().contains(keyed));
        assertTrue(host.getController().getFlowClasses().contains(forApp));

        PriorityCookie pc = service.getPriorityCookieByClassId("test.app");
        assertEquals(forApp.priority(), pc.getPriority());
        assertEquals(forApp.baseCookie(), service.getPriorityCookieByFlowClass(forApp).getCookie());
        assertNotEquals(plain.priority(), forApp.priority());
        // Priorities of this service's classes, including the default class, are recognised;
        // priority 1 is not.
        assertTrue(service.isMagellanPriority(forApp.actualPriority()));
        assertTrue(service.isMagellanPriority(service.getDefaultFlowClass().actualPriority()));
        assertFalse(service.isMagellanPriority(1));

        service.unregisterFlowClass(forApp, "appA");
        assertNull(service.getFlowClassById("test.app"));
        assertNull(service.getFlowClassByAppId("appA"));
        assertFalse(host.getController().getFlowClasses().contains(forApp));
        // Unregistering removes the lookups by id and by app id and the controller's copy, and it
        // reaches the listener as the fourth event.
        assertEquals("unregister test.app", heard.get(3));
        service.removeFlowClassListener(listener);
        service.unregisterFlowClass(plain);
        // With the listener removed, unregistering plain adds no event, so the list stays at four.
        assertEquals(4, heard.size());
        service.unregisterFlowClass(keyed, "appB");
    }

    @Test
    public void dynamicClassIsMadeOncePerBaseClassAndFieldSet() throws Exception {
        FlowClassService service = TestHost.shared().bean(FlowClassService.class);
        Set<OxmFieldType> fields = new HashSet<>(Arrays.asList(OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.TCP_DST));
        // The same unknown app and field set give the same priority and cookie. A different field
        // set gives another priority, and neither uses the default class priority.
        PriorityCookie first = service.getDynamicPriorityCookieByAppId("no-such-app", fields);
        PriorityCookie again = service.getDynamicPriorityCookieByAppId("no-such-app", fields);
        PriorityCookie other = service.getDynamicPriorityCookieByAppId("no-such-app",
                new HashSet<>(Arrays.asList(OxmBasicFieldType.UDP_DST)));
        assertEquals(first.getPriority(), again.getPriority());
        assertEquals(first.getCookie(), again.getCookie());
        assertNotEquals(first.getPriority(), other.getPriority());
        assertNotEquals(service.getDefaultFlowClass().priority(), first.getPriority());
        // Key equality depends on the field set, so {IPV4_SRC, TCP_DST} and {IPV4_SRC} under one
        // base name differ.
        assertFalse(new FlowClassKey("base", fields).equals(new FlowClassKey("base",
                new HashSet<>(Arrays.asList(OxmBasicFieldType.IPV4_SRC)))));

        // The dynamic class is found by its base cookie, the cookie handed out above.
        FlowClass dynamic = service.getRegisteredFlowClasses().stream()
                .filter(fc -> fc.baseCookie() == first.getCookie()).findFirst().get();
        service.unregisterFlowClass(dynamic);
        assertFalse(service.getRegisteredFlowClasses().contains(dynamic));
        // Once the class is unregistered, the same request makes a new class with a new cookie.
        assertNotEquals(first.getCookie(), service.getDynamicPriorityCookieByAppId("no-such-app", fields).getCookie());
    }

    @Test
    public void hybridModeAddsTheStealClassAndStopUnregistersEverything() throws Exception {
        HostLauncher host = new HostLauncher(IpAddress.valueOf("127.0.0.3"), new HashMap<>());
        // Hybrid mode is set before start, so the steal class exists once the host runs.
        host.getController().setHybridMode(true);
        host.start(Application.State.ACTIVE);
        try {
            FlowClassService service = host.bean(FlowClassService.class);
            assertEquals(FlowClasses.MAGELLAN_STEAL.getClassId(), service.getDefaultStealClass().id());
            assertEquals(FlowClasses.MAGELLAN_FORWARD.getClassId(), service.getDefaultFlowClass().id());
            service.getDynamicPriorityCookieByAppId("x", new HashSet<>(Arrays.asList(OxmBasicFieldType.IPV4_DST)));
            // Expected here: the steal class, the forward class and the one dynamic class just
            // made.
            assertEquals(3, host.getController().getFlowClasses().size());
        } finally {
            host.stop();
        }
        // Stopping the host unregisters all its classes; the shared host, never put in hybrid
        // mode, has no steal class.
        assertTrue(host.getController().getFlowClasses().isEmpty());
        assertNull(TestHost.shared().bean(FlowClassService.class).getDefaultStealClass());
    }

    @Test
    public void priorityRepositoryKeepsPrioritiesUniqueAndOutOfTheReservedRange() throws Exception {
        FlowPriorityRepositoryService repo = TestHost.shared().bean(FlowPriorityRepositoryService.class);
        repo.registerAppPriority("repo.a", 100);
        assertEquals(Integer.valueOf(100), repo.getPriorityByAppId("repo.a"));
        assertEquals("repo.a", repo.getAppIdByPriority(100));
        // Priority 33500 already belongs to "Sentinel" in the repository.
        assertEquals("Sentinel", repo.getAppIdByPriority(33500));
        // Refused cases: a second priority for an app, a priority taken by another app, the range
        // ends 33000 and 33999, zero, and an empty app id.
        for (Object[] bad : new Object[][] { { "repo.a", 101 }, { "repo.b", 100 }, { "repo.b", 33000 },
                { "repo.b", 33999 }, { "repo.b", 0 }, { "", 5 } }) {
            try {
                repo.registerAppPriority((String) bad[0], (Integer) bad[1]);
                fail("refused: " + Arrays.toString(bad));
            } catch (InvalidParamaterException e) {
                assertNotNull(e.getMessage());
            }
        }
        repo.unregisterAppPriority("repo.a");
        // After unregistering, lookups both ways and a second unregister all throw
        // EntityNotFoundException.
        for (Runnable unknown : new Runnable[] { () -> repo.getPriorityByAppId("repo.a"),
                () -> repo.getAppIdByPriority(100), () -> repo.unregisterAppPriority("repo.a") }) {
            try {
                unknown.run();
                fail("unknown must not be found");
            } catch (EntityNotFoundException e) {
                assertNotNull(e.getMessage());
            }
        }
    }

    @Test
    public void priorityServiceFollowsTheEnforcementLevel() throws Exception {
        HostLauncher host = TestHost.shared();
        FlowPriorityService service = host.bean(FlowPriorityService.class);
        host.bean(FlowPriorityRepositoryService.class).registerAppPriority("prio.app", 200);
        FlowClass fc = host.bean(FlowClassService.class).registerFlowClass(registrator("test.prio"), "prio.app");
        try {
            // Under WEAK the answer comes from the repository, priority 200, with a fixed cookie
            // value.
            host.getController().getControllerConfig().setEnforcementLevel(EnforcementLevel.WEAK);
            assertEquals(Integer.valueOf(200), service.getPriorityByAppId("prio.app"));
            assertEquals(Long.valueOf(-58282706206720L), service.getCookieByAppId("prio.app"));

            // Under STRICT it comes from the app's flow class, and an app with no class gets a
            // null cookie.
            host.getController().getControllerConfig().setEnforcementLevel(EnforcementLevel.STRICT);
            assertEquals(Integer.valueOf(fc.priority()), service.getPriorityByAppId("prio.app"));
            assertEquals(Long.valueOf(fc.baseCookie()), service.getCookieByAppId("prio.app"));
            assertNull(service.getCookieByAppId("no.class"));
        } finally {
            // Both registrations are undone even if an assertion fails.
            host.bean(FlowClassService.class).unregisterFlowClass(fc, "prio.app");
            host.bean(FlowPriorityRepositoryService.class).unregisterAppPriority("prio.app");
        }
    }
}
