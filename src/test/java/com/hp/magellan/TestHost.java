/*
 * Gives the tests one lazily started host per JVM plus two polling helpers. shared() wipes the
 * configured database folder before the first start, so that run begins with no stored data, and
 * every later call returns the same launcher. await polls a condition until it holds or a time
 * limit passes, and actorExists asks the host's actor system whether a path resolves. The test
 * classes combine the two to wait for actors to appear or vanish.
 */
package com.hp.magellan;

import static org.junit.Assert.fail;

import akka.actor.ActorSystem;
import akka.util.Timeout;

import com.hp.magellan.ha.MagellanSystem;
import com.hp.sdn.app.Application;
import com.hp.sdn.host.HostLauncher;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;

/**
 * The stand-in host that the tests share, started once per test JVM on a fresh Cassandra folder.
 */
public final class TestHost {

    /**
     * Set once, under the class lock in shared(), and never reset here, so state left by one test
     * is visible to the next.
     */
    private static HostLauncher shared;

    private TestHost() {
    }

    public static synchronized HostLauncher shared() throws Exception {
        if (shared == null) {
            File dir = new File(System.getProperty("host.cassandra.dir", "target/cassandra-test"));
            if (dir.exists()) {
                // Reverse order puts each path before its parent, e.g. dir/a/b before dir/a before
                // dir, so every folder is already empty when File.delete reaches it.
                Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            }
            shared = new HostLauncher(IpAddress.valueOf("127.0.0.1"), new HashMap<>());
            shared.start(Application.State.INSTALLING);
        }
        return shared;
    }

    /** Waits up to fifteen seconds for the condition. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 15000 ms after the call. The condition is always checked at least once,
        // and an exception it throws ends the wait.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /** Whether an actor lives at the path in the host's actor system. */
    public static boolean actorExists(HostLauncher host, String path) {
        ActorSystem system = host.bean(MagellanSystem.class).getSystem();
        try {
            // resolveOne fails after 2 s if nothing answers at the path, and the outer 3 s wait is
            // longer, so that failure arrives first.
            Await.result(system.actorSelection(path).resolveOne(Timeout.apply(2, TimeUnit.SECONDS)),
                    scala.concurrent.duration.Duration.create(3, TimeUnit.SECONDS));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
