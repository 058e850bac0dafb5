/*
 * Checks four utilities in four separate tests: a list whose elements expire on a scheduler, a
 * task that reports its start and end around its work, an event that pushes values to listeners,
 * and a factory that hands Spring beans to Jersey as component providers. The tests share no
 * state, and each builds its own objects. The one test that starts a scheduler shuts it down in a
 * finally block, so its threads stop even when an assertion fails.
 */
package com.hp.magellan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.magellan.events.Event;
import com.hp.magellan.events.Listener;
import com.hp.magellan.servlet.DependencyProviderFactory;
import com.hp.magellan.task.SimpleTask;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class UtilitiesTest {

    @Test
    public void timedListDropsAnElementOnceItsTimeHasPassed() throws Exception {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        try {
            TimedList<String> list = new TimedList<>(scheduler);
            list.add("short", 100, TimeUnit.MILLISECONDS);
            list.add("long", 10, TimeUnit.SECONDS);
            assertTrue(list.contains("short"));
            // Sleeping 400 ms gives the scheduled removal four times the 100 ms lifetime of
            // "short" to run, while "long" still has almost 10 s left. The size of 1 then shows
            // that only "short" was dropped.
            Thread.sleep(400);
            assertFalse(list.contains("short"));
            assertTrue(list.contains("long"));
            assertEquals(1, list.size());
        } finally {
            scheduler.shutdown();
        }
    }

    @Test
    public void simpleTaskTellsStartAndEndAlsoWhenExecuteThrows() {
        List<String> heard = new CopyOnWriteArrayList<>();
        SimpleTask task = new SimpleTask() {
            @Override
            public void execute() {
                heard.add("execute");
                // The throw checks that onTaskEnded still runs; the test calls run() with no try
                // and passes, so run() does not pass this exception on to its caller.
                throw new IllegalStateException("boom");
            }
        };
        task.addListener(new SimpleTask.Listener() {
            public void onTaskStart(SimpleTask t) {
                heard.add("start");
            }

            public void onTaskEnded(SimpleTask t) {
                heard.add("end");
            }
        });
        task.run();
        // The list order proves the sequence: start is heard before execute, and end is heard
        // after the throw.
        assertEquals(java.util.Arrays.asList("start", "execute", "end"), heard);
    }

    @Test
    public void eventDeliversValuesToListenersUntilMuted() {
        List<String> heard = new CopyOnWriteArrayList<>();
        Event<String> event = new Event<>();
        Listener<String> listener = new Listener<String>() {
            @Override
            public void update(String value) {
                heard.add(value);
            }
        };
        // Subscribing and unsubscribing are done from the listener side, with the event as
        // argument, not by calling the event.
        listener.listen(event);
        event.update("a");
        listener.mute(event);
        event.update("b");
        assertEquals(Collections.singletonList("a"), heard);
    }

    /**
     * This class is public, static and has an implicit no-argument constructor, so the Spring
     * context can create it from the class alone in registerSingleton.
     */
    public static class Resource {
    }

    @Test
    public void dependencyProviderFactoryGivesSpringBeansForRootResourcesOnly() {
        StaticApplicationContext context = new StaticApplicationContext();
        context.registerSingleton("resource", Resource.class);
        DependencyProviderFactory factory =
                new DependencyProviderFactory(context, Collections.<Class<?>>singleton(Resource.class));
        IoCInstantiatedComponentProvider provider =
                (IoCInstantiatedComponentProvider) factory.getComponentProvider(Resource.class);
        // assertSame requires the very singleton held by the context, not a new instance built by
        // the provider.
        assertSame(context.getBean(Resource.class), provider.getInstance());
        // String is not in the root-resource set given at construction, so the factory gives no
        // provider for it.
        assertNull(factory.getComponentProvider(String.class));
    }
}
