/*
 * Tests on the shared test host for three services: GRE tunnel support by switch model and
 * firmware; the distributed service's view of role, team and device ownership; and switch
 * information for a connected and an unknown datapath. The distributed-service test changes shared
 * host state and puts it back in a finally block, so other tests again see a lone leader.
 */
package com.hp.magellan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.magellan.api.GreTunnelSupportService;
import com.hp.magellan.ha.DistributedService;
import com.hp.magellan.ha.DistributedServiceImpl.RoleEvent;
import com.hp.magellan.pipeline.DataPathSwitchInfo;
import com.hp.magellan.pipeline.DataPathSwitchInfoFactory;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.host.HostLauncher;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.sdn.teaming.TeamConfiguration;
import com.hp.util.ip.IpAddress;
import com.hp.util.observer.Listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class HostServicesTest {

    @Test
    public void greTunnelNeedsAnHpSwitchOnRecentFirmwareThatIsNotBlacklisted() throws Exception {
        HostLauncher host = TestHost.shared();
        GreTunnelSupportService service = host.bean(GreTunnelSupportService.class);
        // Only 0d:01 is expected to support GRE. 0d:03 has the same model with older firmware,
        // 0d:06 has the same model with a version text not in KB form, 0d:02 and 0d:04 are other
        // models, and 0d:05 is never connected.
        host.connect("00:00:00:00:00:00:0d:01", "HP", "J9850A", "KB.15.15.0006", "S1");
        host.connect("00:00:00:00:00:00:0d:02", "HP", "J9452A", "KB.16.02.0012", "S2");
        host.connect("00:00:00:00:00:00:0d:03", "HP", "J9850A", "KB.15.14.0006", "S3");
        host.connect("00:00:00:00:00:00:0d:04", "HP", "5900", "Comware Software, Version 7.1.045", "S4");
        host.connect("00:00:00:00:00:00:0d:06", "HP", "J9850A", "Ver 16", "S6");
        assertTrue(service.supportsGreTunnel(DataPathId.valueOf("00:00:00:00:00:00:0d:01")));
        assertFalse(service.supportsGreTunnel(DataPathId.valueOf("00:00:00:00:00:00:0d:02")));
        assertFalse(service.supportsGreTunnel(DataPathId.valueOf("00:00:00:00:00:00:0d:03")));
        assertFalse(service.supportsGreTunnel(DataPathId.valueOf("00:00:00:00:00:00:0d:04")));
        assertFalse(service.supportsGreTunnel(DataPathId.valueOf("00:00:00:00:00:00:0d:05")));
        assertFalse(service.supportsGreTunnel(DataPathId.valueOf("00:00:00:00:00:00:0d:06")));
    }

    @Test
    public void distributedServiceReflectsTheTeamAndTellsRoleChanges() throws Exception {
        HostLauncher host = TestHost.shared();
        DistributedService service = host.bean(DistributedService.class);
        IpAddress self = IpAddress.valueOf("127.0.0.1");
        IpAddress other = IpAddress.valueOf("127.0.0.2");
        DataPathId owned = DataPathId.valueOf("00:00:00:00:00:00:0d:11");
        DataPathId foreign = DataPathId.valueOf("00:00:00:00:00:00:0d:12");
        List<RoleEvent> heard = new CopyOnWriteArrayList<>();
        Listener<RoleEvent> listener = heard::add;
        service.register(listener);
        try {
            // These checks rely on the shared host's starting state, which the finally block
            // restores after the changes below.
            assertEquals(SystemRole.LEADER, service.getRole());
            assertEquals(SystemStatus.ACTIVE, service.getStatus());
            assertTrue(service.isLeader());
            assertFalse(service.isTeamed());
            assertEquals(IpAddress.UNDETERMINED_IPv4, service.getTeamIp());

            // Two configured nodes and a team address make the service report teamed. Only foreign
            // is given an owner, so owned, with no owner set, is expected to be mastered here,
            // while foreign's master is other.
            host.getCoordinationService().getClusterService().setConfiguredNodes(self, other);
            host.getTeamConfigurationService().setConfiguration(new TeamConfiguration(IpAddress.valueOf("127.0.0.100")));
            host.getDeviceOwnerService().setOwner(foreign, other);
            assertTrue(service.isTeamed());
            assertEquals(IpAddress.valueOf("127.0.0.100"), service.getTeamIp());
            assertTrue(service.isMaster(owned));
            assertFalse(service.isMaster(foreign));
            assertEquals(other, service.getMasterAddress(foreign));

            // Switching this member to MEMBER is expected to yield exactly one RoleEvent, marked
            // as concerning this member.
            host.getSystemInformationService().setRole(SystemRole.MEMBER);
            assertFalse(service.isLeader());
            assertEquals(1, heard.size());
            assertTrue(heard.get(0).isSelf());
            assertEquals(SystemRole.MEMBER, heard.get(0).getRole());
        } finally {
            // Runs even if an assertion fails, so later tests start from the lone-leader state
            // with no team.
            service.unregister(listener);
            host.getSystemInformationService().setRole(SystemRole.LEADER);
            host.getCoordinationService().getClusterService().setConfiguredNodes(self);
            host.getTeamConfigurationService().setConfiguration(null);
        }
    }

    @Test
    public void switchInfoOfAConnectedSwitchAndErrorForAnUnknownOne() throws Exception {
        HostLauncher host = TestHost.shared();
        host.connect("00:00:00:00:00:00:0d:21", "HP", "J9850A", "KB.16.02.0012", "SN-D21");
        DataPathSwitchInfoFactory factory = host.bean(DataPathSwitchInfoFactory.class);
        DataPathSwitchInfo info = factory.getDataPathSwitchInfo(DataPathId.valueOf("00:00:00:00:00:00:0d:21"));
        assertEquals("SN-D21", info.getSerialNumber());
        assertEquals("KB.16.02.0012", info.getSoftwareDescription());
        assertEquals(IpAddress.valueOf("127.0.0.1"), info.getRemoteAddress());
        // An unknown datapath must raise a RuntimeException whose message names the dpid. fail
        // throws an AssertionError, which is not a RuntimeException, so the catch below does not
        // swallow it.
        try {
            factory.getDataPathSwitchInfo(DataPathId.valueOf("00:00:00:00:00:00:0d:22"));
            fail("unknown datapath");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("00:00:00:00:00:00:0d:22"));
        }
    }
}
