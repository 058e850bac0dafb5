/*
 * A list whose elements each drop out after their own delay. add stores the element and schedules
 * a one-shot task on the given scheduler that removes it when the time is up. Each removal takes
 * out only one equal element, so after add(x, 5 s) and add(x, 10 s), contains(x) stays true until
 * the second timer fires.
 */
package com.hp.magellan.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Simple timed list which removes the element after elapsed through time
 */
public class TimedList<T> {

    private ThreadPoolTaskScheduler taskScheduler;

    public TimedList(ThreadPoolTaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    };

    private List<T> internalList = Collections.synchronizedList(new ArrayList<T>());

    public void add(final T element, int time, TimeUnit timeUnit) {
        internalList.add(element);

        // one-shot removal once the given time has elapsed
        taskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                remove(element);
            }
        }, new Date(System.currentTimeMillis() + timeUnit.toMillis(time)));
    }

    public void remove(T element) {
        internalList.remove(element);
    }

    public boolean contains(T element) {
        return internalList.contains(element);
    }

    public int size() {
        return internalList.size();
    }
}
