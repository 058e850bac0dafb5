/*
 * Integration tests on the shared test host. The first checks that the application is active with
 * its devicelimit table and controller actor. The second checks that connecting a datapath brings
 * an added event and a device actor, and that disconnecting it brings a removed event and removes
 * the actor.
 */
package com.hp.magellan;

import static com.hp.magellan.TestHost.actorExists;
import static com.hp.magellan.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.magellan.api.NetworkConfigService;
import com.hp.magellan.listener.NetworkConfigListener;
import com.hp.magellan.persistence.cassandra.CassandraUtils;
import com.hp.magellan.persistence.cassandra.KeyspaceProvider;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.Application;
import com.hp.sdn.host.HostLauncher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ApplicationStartTest {

    @Test
    public void contextComesUpWithItsTablesAndActors() throws Exception {
        HostLauncher host = TestHost.shared();
        assertEquals(Application.State.ACTIVE, host.getAppService().state(HostLauncher.APP_ID));
        assertTrue(CassandraUtils.columnFamilyExists(host.bean(KeyspaceProvider.class).getKeyspace(), "devicelimit"));
        assertTrue(actorExists(host, "/user/controlleractor"));
    }

    @Test
    public void datapathGetsAndLosesItsDeviceActor() throws Exception {
        HostLauncher host = TestHost.shared();
        // A copy-on-write list because callbacks can arrive on other threads while the test thread
        // polls the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        NetworkConfigListener listener = new NetworkConfigListener() {
            @Override
            public void datapathAdded(DataPathId dpid) {
                heard.add("added " + dpid);
            }

            @Override
            public void datapathRemoved(DataPathId dpid) {
                heard.add("removed " + dpid);
            }
        };
        host.bean(NetworkConfigService.class).addNetworkConfigListener(listener);
        String dpid = "00:00:00:00:00:00:0a:01";
        // The device actor's name is deviceactor followed by the dpid text as written, so the path
        // depends on this exact string form.
        String path = "/user/controlleractor/deviceactor" + dpid;

        host.connect(dpid, "HP", "J9850A", "KB.16.02.0012", "SN-A01");
        await(() -> heard.contains("added " + dpid));
        assertTrue(actorExists(host, path));

        host.getController().disconnect(DataPathId.valueOf(dpid));
        await(() -> heard.contains("removed " + dpid));
        // The removed event alone does not show that the actor is gone, so its absence is awaited
        // as well.
        await(() -> !actorExists(host, path));
        // Unregistered so that later tests on the shared host do not add to this list.
        host.bean(NetworkConfigService.class).removeNetworkConfigListener(listener);
    }
}
